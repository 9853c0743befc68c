/*
 * Request fields for sharing a project with a user, read-only by default.
 */
package dorberix.verbtexpro.backend.model;

public class AddShareData {
	
	public String username;
	public long project;
	public boolean isReadOnly;
	
	public AddShareData() {
		username = null;
		project = 0L;
		isReadOnly = true;
	}

}
