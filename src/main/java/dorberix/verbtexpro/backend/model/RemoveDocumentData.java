/*
 * Request holding the document to remove as a string, initially null.
 */
package dorberix.verbtexpro.backend.model;

public class RemoveDocumentData {
	
	public String document;
	
	public RemoveDocumentData() {
		document = null;
	}

}
