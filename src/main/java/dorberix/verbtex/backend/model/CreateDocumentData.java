/*
 * Request fields for creating a document: its name and language code.
 */
package dorberix.verbtex.backend.model;

public class CreateDocumentData {
    public String name = null;
    public String lang = null;
}
