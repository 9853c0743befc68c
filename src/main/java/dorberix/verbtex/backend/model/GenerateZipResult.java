/*
 * Status reply for an archive request, carrying a url string when set.
 */
package dorberix.verbtex.backend.model;

public class GenerateZipResult extends StatusResult {

    public String url = null;

}
