/*
 * Status result returning the id and name of a newly created project.
 */
package dorberix.verbtexpro.backend.model;

public class CreateProjectResult extends StatusResult {
	
	public String newProjectId;
	public String newProjectName;
	
	public CreateProjectResult() {
		newProjectId = null;
		newProjectName = null;
	}

}
