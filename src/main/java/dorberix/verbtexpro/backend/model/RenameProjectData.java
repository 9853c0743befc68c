/*
 * Request giving a project's long id and the new name for it.
 */
package dorberix.verbtexpro.backend.model;

public class RenameProjectData {
	
	public long id;
	public String name;
	
	public RenameProjectData() {
		id = 0L;
		name = null;
	}

}
