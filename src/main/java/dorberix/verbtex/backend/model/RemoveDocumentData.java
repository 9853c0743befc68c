/*
 * Request naming a document by string id for removal; null by default.
 */
package dorberix.verbtex.backend.model;

public class RemoveDocumentData {
    public String document = null;
}
