/*
 * Status result returning the id and name of a newly created document.
 */
package dorberix.verbtexpro.backend.model;

public class CreateDocumentResult extends StatusResult {
	
	public String newDocumentId;
	public String newDocumentName;
	
	public CreateDocumentResult() {
		newDocumentId = null;
		newDocumentName = null;
	}

}
