/*
 * Status reply for a new document: its id, name and timestamp, 0 when unset.
 */
package dorberix.verbtex.backend.model;

public class CreateDocumentResult extends StatusResult {
    public String newDocumentId = null;
    public String newDocumentName = null;
    public long timestamp = 0;
}
