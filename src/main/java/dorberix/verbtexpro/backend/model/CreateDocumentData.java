/*
 * Input naming a new document and its language, both initially null.
 */
package dorberix.verbtexpro.backend.model;

public class CreateDocumentData {
	
	public String name;
	public String lang;
	
	public CreateDocumentData() {
		name = null;
		lang = null;
	}

}
