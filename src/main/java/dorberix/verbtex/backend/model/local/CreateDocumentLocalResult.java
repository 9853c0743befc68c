/*
 * Status reply for local document creation, carrying the created Document or null.
 */
package dorberix.verbtex.backend.model.local;

import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.domain.Document;

public class CreateDocumentLocalResult extends StatusResult {

    public Document document = null;
    
}
