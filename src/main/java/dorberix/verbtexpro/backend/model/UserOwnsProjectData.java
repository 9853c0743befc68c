/*
 * Request holding one long project id, zero until the caller sets it.
 */
package dorberix.verbtexpro.backend.model;

public class UserOwnsProjectData {
	
	public long project;
	
	public UserOwnsProjectData() {
		project = 0L;
	}

}
