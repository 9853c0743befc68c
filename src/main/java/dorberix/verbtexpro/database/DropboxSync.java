/*
 * Holds one dropbox_sync row as a plain mutable object: a row id, a path, a modification Date and
 * three flags. DatabaseManager fills it from a cursor and reads it back when saving, and writes
 * the generated id into it after an insert.
 */
package dorberix.verbtexpro.database;

import java.util.Date;

public class DropboxSync {
	/**
	 * An id of -1 marks an object not yet saved, but the field starts at 0, so a new object must
	 * have -1 set before its first save.
	 */
	private long id;
	private String path;
	private Date modified;
	private boolean isSynced;
	private boolean isDeletedLocally;
	private boolean isDirectory;

	public long getId() {
		return id;
	}
	
	public Date getModified() {
		return modified;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isDeletedLocally() {
		return isDeletedLocally;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	
	public boolean isSynced() {
		return isSynced;
	}

	public void setDeletedLocally(boolean isDeletedLocally) {
		this.isDeletedLocally = isDeletedLocally;
	}
	
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}
	
	@Override
	public String toString() {
		return "[DropboxSync] id: " + id + ", path: " + path + ", synced: " + isSynced + ", deleted: " + isDeletedLocally + ", directory: " + isDirectory;
	}
}
