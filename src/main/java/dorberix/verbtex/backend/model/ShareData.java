/*
 * A resource entry extended with a read-only flag, false by default.
 */
package dorberix.verbtex.backend.model;

public class ShareData extends ResourceData {

    public boolean isReadOnly = false;
    
}
