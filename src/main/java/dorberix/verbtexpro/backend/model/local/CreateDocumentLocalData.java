/*
 * Input for creating a document locally: a ProjectBase object rather than an id, plus name and
 * subfolder strings.
 */
package dorberix.verbtexpro.backend.model.local;

import dorberix.verbtexpro.domain.ProjectBase;

public class CreateDocumentLocalData {

    public ProjectBase project;
    public String name;
    public String subfolder;

    public CreateDocumentLocalData() {
        project = null;
        name = null;
        subfolder = null;
    }
}
