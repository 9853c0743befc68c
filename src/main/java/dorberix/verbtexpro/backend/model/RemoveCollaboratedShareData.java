/*
 * Request holding a single project id as a long, zero by default.
 */
package dorberix.verbtexpro.backend.model;

public class RemoveCollaboratedShareData {
	
	public long project;
	
	public RemoveCollaboratedShareData() {
		project = 0L;
	}
	
}
