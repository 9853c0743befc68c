/*
 * Request pairing a collaborator id with a project id, both zero initially.
 */
package dorberix.verbtexpro.backend.model;

public class RemoveOwnedShareData {
	
	public long collaborator;
	public long project;
	
	public RemoveOwnedShareData() {
		collaborator = 0L;
		project = 0L;
	}

}
