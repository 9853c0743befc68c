/*
 * Request for a diff of text against a numeric document id, isTexMerge off by default.
 */
package dorberix.verbtex.backend.model;

public class CalculateDiffData {
    public boolean isTexMerge = false;
    public String text = null;
    public long document = 0;
}
