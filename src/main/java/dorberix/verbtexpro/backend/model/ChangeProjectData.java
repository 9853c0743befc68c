/*
 * Request holding a project reference as a string, null until set.
 */
package dorberix.verbtexpro.backend.model;

public class ChangeProjectData {
	
	public String project;
	
	public ChangeProjectData() {
		project = null;
	}

}
