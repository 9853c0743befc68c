/*
 * Request holding the project to remove as a string, initially null.
 */
package dorberix.verbtexpro.backend.model;

public class RemoveProjectData {
	
	public String project;
	
	public RemoveProjectData() {
		project = null;
	}

}
