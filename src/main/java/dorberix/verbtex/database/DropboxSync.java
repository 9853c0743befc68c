package dorberix.verbtex.database;

import java.util.Date;

/**
 * One row of the dropbox_sync table. A new instance has id 0; saveOrUpdate inserts only when the
 * id is -1.
 */
public class DropboxSync
{

	/** Database ID. */
	private long id;
	/** Relative file/directory path. */
	private String path;
	/** The date of the last change. */
	private Date modified;
	/** Is the file synced or not. */
	private boolean isSynced;
	/** Is the file deleted locally. */
	private boolean isDeletedLocally;
	/** Directory or file. */
	private boolean isDirectory;

	/**
	 * @return Database ID.
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * @return Changed date.
	 */
	public Date getModified()
	{
		// Null when never set or when the stored value could not be parsed.
		return modified;
	}

	/**
	 * @return Relative file/directory path.
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * @return Whether the file is deleted locally or not.
	 */
	public boolean isDeletedLocally()
	{
		return isDeletedLocally;
	}

	/**
	 * @return Is Directory.
	 */
	public boolean isDirectory()
	{
		return isDirectory;
	}

	/**
	 * @return Whether the file is synced or not.
	 */
	public boolean isSynced()
	{
		return isSynced;
	}

	/**
	 * 
	 * @param isDeletedLocally
	 *            boolean. Indicate whether the file is deleted locally or not.
	 */
	public void setDeletedLocally(boolean isDeletedLocally)
	{
		this.isDeletedLocally = isDeletedLocally;
	}

	/**
	 * Set directory
	 * 
	 * @param isDirectory
	 */
	public void setDirectory(boolean isDirectory)
	{
		this.isDirectory = isDirectory;
	}

	/**
	 * Set database ID.
	 * 
	 * @param id
	 *            long ID
	 */
	public void setId(long id)
	{
		// saveOrUpdate writes the generated row id here after an insert.
		this.id = id;
	}

	/**
	 * Set changed date.
	 * 
	 * @param modified
	 *            changed date
	 */
	public void setModified(Date modified)
	{
		this.modified = modified;
	}

	/**
	 * Set relative file/directory path.
	 * 
	 * @param path
	 *            Relative file/directory path
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * 
	 * @param isSynced
	 *            Boolean
	 */
	public void setSynced(boolean isSynced)
	{
		this.isSynced = isSynced;
	}

	@Override
	public String toString()
	{
		// The modified date is not included.
		return "[DropboxSync] id: " + this.id + ", "
				+ "path: " + this.path + ", "
				+ "synced: " + this.isSynced + ", "
				+ "deleted: " + this.isDeletedLocally + ", "
				+ "directory: " + this.isDirectory;
	}
}
