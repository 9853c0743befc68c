/*
 * Plain mutable holder for one remote entry: a directory flag, a name, an absolute path, a
 * modification time and a revision, each set and read through its own accessor.
 */
package dorberix.verbtex.service.domain;

import java.util.Date;

public class CloudItem {
    /**
     * Defaults to false and the other fields to null until the matching setter runs, because the
     * class has no constructor that sets them.
     */
    private boolean isDirectory;
    private String name;
    private String absolutePath;
    private Date modifiedAt;
    private String revision;

    public String getAbsolutePath() { return absolutePath; }

    public Date getModifiedAt()
    {
        return modifiedAt;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
