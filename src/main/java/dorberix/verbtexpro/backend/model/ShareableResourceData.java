/*
 * ResourceData plus sharing details: whether it is shared, the owner as a string, and read-only
 * status.
 */
package dorberix.verbtexpro.backend.model;

public class ShareableResourceData extends ResourceData {
	
	public boolean isShared;
	public String ownedBy;
	public boolean isReadOnly;
	
	public ShareableResourceData() {
		isShared = false;
		ownedBy = null;
		isReadOnly = false;
	}
	
}
