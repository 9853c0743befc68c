/*
 * Wraps a reference number; PdfState.referenceMap maps string keys to these objects.
 */
package dorberix.verbnox.pdf;

public class RefInfo {
    public int refNumber;

    private RefInfo(int refNumber) {
        this.refNumber = refNumber;
    }

    public static RefInfo create(int refNumber) {
        return new RefInfo(refNumber);
    }
}
