/*
 * Status result carrying a url string, null until a caller sets it.
 */
package dorberix.verbtexpro.backend.model;

public class GenerateZipResult extends StatusResult {
	
	public String url;
	
	public GenerateZipResult() {
		url = null;
	}

}
