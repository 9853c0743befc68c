/*
 * Mutable holder for a ProjectBase; the getter returns whatever was last set, initially null.
 */
package dorberix.verbtex.backend.task;

import dorberix.verbtex.domain.ProjectBase;

public class DataHolder {

    private ProjectBase project;

    public ProjectBase getProject() {
        return project;
    }

    public void setProject(ProjectBase project) {
        this.project = project;
    }
}
