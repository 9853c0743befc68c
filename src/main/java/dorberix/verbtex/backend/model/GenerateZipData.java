/*
 * Request carrying the project to archive as a string, null by default.
 */
package dorberix.verbtex.backend.model;

public class GenerateZipData {
    public String project = null;
}
