/*
 * Request holding a single document reference as a string, initially null.
 */
package dorberix.verbtexpro.backend.model;

public class TexTextData {
	
	public String document;
	
	public TexTextData() {
		document = null;
	}

}
