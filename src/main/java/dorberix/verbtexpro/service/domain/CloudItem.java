/*
 * Mutable bean describing one file or directory entry from cloud storage. It holds the absolute
 * path, display name, modification time, a revision string and a directory flag. Setters store
 * values as given with no validation, so unset fields stay null (or false for the flag).
 */
package dorberix.verbtexpro.service.domain;

import java.util.Date;

public class CloudItem {

    private String absolutePath;
    private Date modifiedAt;
    private String name;
    private String revision;
    /**
     * Defaults to false until setDirectory is called, so entries read as files unless marked.
     */
    private boolean isDirectory;

    public String getAbsolutePath() {
        return absolutePath;
    }

    public Date getModifiedAt() {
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
