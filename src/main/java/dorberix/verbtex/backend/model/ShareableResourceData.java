/*
 * A resource entry extended with a shared flag, an owner name and a read-only flag.
 */
package dorberix.verbtex.backend.model;

public class ShareableResourceData extends ResourceData {

    public boolean isShared = false;
    public String ownedBy = null;
    public boolean isReadOnly = false;
    
}
