/*
 * A project tied to a folder on disk. The folder's name becomes the project name, or "project"
 * when the File is null or its name is empty. The folder is stored as an absolute path string, and
 * getPath builds a new File from it on each call.
 */
package dorberix.verbtexpro.domain.local;

import java.io.File;

import dorberix.verbtexpro.domain.ProjectBase;

public class LocalProject extends ProjectBase {

    private static final long serialVersionUID = -5898941308918378791L;

    private String path = null;

    public LocalProject() {
    }

    public LocalProject(int id, File path) {
        super(id, (path != null && path.getName().length() != 0) ? path.getName() : "project");
        this.path = (path != null) ? path.getAbsolutePath() : null;
    }

    public File getPath() {
        if (path == null)
            return null;
        return new File(path);
    }

    public void setPath(File path) {
        this.path = (path == null) ? null : path.getAbsolutePath();
    }

}
