/*
 * Request carrying the project, as a string, to build a zip for.
 */
package dorberix.verbtexpro.backend.model;

public class GenerateZipData {
	
	public String project;
	
	public GenerateZipData() {
		project = null;
	}

}
