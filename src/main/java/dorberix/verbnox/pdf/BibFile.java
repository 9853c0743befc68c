/*
 * Pairs a bibliography file name with its text content.
 */
package dorberix.verbnox.pdf;

public class BibFile {
    public String name;
    public String text;

    public BibFile(String name, String text) {
        this.name = name;
        this.text = text;
    }
}
