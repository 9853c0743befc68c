/*
 * Input for creating a document locally: the owning project, a name and a subfolder.
 */
package dorberix.verbtex.backend.model.local;

import dorberix.verbtex.domain.ProjectBase;

public class CreateDocumentLocalData {

    public ProjectBase project = null;
    public String name = null;
    public String subfolder = null;
    
}
