/*
 * ResourceData plus a read-only flag defaulting to false, unlike AddShareData's true.
 */
package dorberix.verbtexpro.backend.model;

public class ShareData extends ResourceData {
	
	public boolean isReadOnly;
	
	public ShareData() {
		isReadOnly = false;
	}

}
