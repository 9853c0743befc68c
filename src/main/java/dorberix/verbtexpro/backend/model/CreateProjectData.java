/*
 * Input naming a new project and its language, both initially null.
 */
package dorberix.verbtexpro.backend.model;

public class CreateProjectData {
	
	public String name;
	public String lang;
	
	public CreateProjectData() {
		name = null;
		lang = null;
	}

}
