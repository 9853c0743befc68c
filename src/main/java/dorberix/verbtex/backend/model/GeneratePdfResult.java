/*
 * Status reply for a PDF build with file, size and log output.
 */
package dorberix.verbtex.backend.model;

public class GeneratePdfResult extends StatusResult {
    public String file = null;
    public long size = 0L;
    public String log = null;
}
