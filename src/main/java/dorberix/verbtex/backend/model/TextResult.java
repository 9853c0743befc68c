/*
 * Status reply carrying a text and its long timestamp, 0 until set.
 */
package dorberix.verbtex.backend.model;

public class TextResult extends StatusResult {
    public String text = null;
    public long timestamp = 0L;
}
