/*
 * Request fields for sharing a project with a user, read-only by default.
 */
package dorberix.verbtex.backend.model;

public class AddShareData {

    public String username = null;
    public long project = 0L;
    public boolean isReadOnly = true;

}
