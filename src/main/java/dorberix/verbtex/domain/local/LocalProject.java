/*
 * A project tied to a directory on the device. The directory is stored as an absolute path string,
 * which keeps the object serializable, and getPath hands out a new File on each call.
 */
package dorberix.verbtex.domain.local;

import androidx.annotation.Nullable;

import java.io.File;

import dorberix.verbtex.domain.ProjectBase;

public class LocalProject extends ProjectBase {
    private static final long serialVersionUID = -5898941308918378791L;
    private String path = null;

    public LocalProject() {
    }

    /**
     * Names the project after the folder. It falls back to "project" when the path is null or its
     * name is empty, as for a filesystem root.
     */
    public LocalProject(int id, @Nullable File path) {
        super(id, (path != null && path.getName().length() != 0) ? path.getName() : "project");
        this.path = (path != null) ? path.getAbsolutePath() : null;
    }

    public File getPath() {
        return (this.path == null) ? null : new File(this.path);
    }

    public void setPath(File path) {
        this.path = (path == null) ? null : path.getAbsolutePath();
    }
}
