/*
 * Status result handing back the created Document object itself, null until set, rather than its
 * id.
 */
package dorberix.verbtexpro.backend.model.local;

import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.domain.Document;

public class CreateDocumentLocalResult extends StatusResult {

    public Document document;

    public CreateDocumentLocalResult() {
        document = null;
    }
}
