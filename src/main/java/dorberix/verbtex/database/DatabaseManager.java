/*
 * Stores sync bookkeeping and the current project in a local SQLite database through
 * SQLiteOpenHelper. Rows of dropbox_sync map to DropboxSync objects via cursorToDropboxSync, with
 * dates kept as formatted text and flags as 0 or 1. current_project holds one JSON string split
 * into ordered chunks. Every public read and write runs inside a block on the static syncObject,
 * so calls from any instance are serialized. Reading the current project also deletes it, so
 * saving and loading work as a hand-off rather than a lasting copy.
 */
package dorberix.verbtex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.PathComparator;

public class DatabaseManager extends SQLiteOpenHelper
{

	/** Logger. */
	private static final ILogger sLogger = LogManager.getLogger();

	private static final String DATABASE_NAME = "verbtex.sqlite";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases; onCreate only
	 * runs when the file is first created.
	 */
	private static final int DATABASE_VERSION = 3;

	private final String TABLE_DROPBOX_SYNC = "dropbox_sync";
	private final String TABLE_CURENT_PROJECT = "current_project";

	private final String COL_ID = "id";
	private final String COL_PATH = "path";
	private final String COL_MODIFIED = "modified";
	private final String COL_ISSYNCED = "isSynced";
	private final String COL_ISDELETEDLOCALLY = "isDeletedLocally";
	private final String COL_ISDIRECTORY = "isDirectory";

	private final String COL_JSON = "json";
	private final String COL_JSON_INDEX = "json_index";

	/**
	 * Order matters: cursorToDropboxSync reads columns by position 0 to 5 in exactly this order.
	 */
	private String[] allColumns = { COL_ID,
			COL_PATH,
			COL_MODIFIED,
			COL_ISSYNCED,
			COL_ISDELETEDLOCALLY,
			COL_ISDIRECTORY
	};

	private String[] allColumnsCurrentProject = { COL_ID,
			COL_JSON,
			COL_JSON_INDEX,
	};

	/**
	 * SimpleDateFormat keeps mutable state; it is only used inside the syncObject blocks.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Lock guarding database access. */
	static protected final Object syncObject = new Object();

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context
	 */
	public DatabaseManager(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Helper method for retrieval.
	 * 
	 * @param cursor
	 *            Cursor object
	 * @return DropboxSync object
	 */
	private DropboxSync cursorToDropboxSync(Cursor cursor)
	{
		DropboxSync dropboxSync = new DropboxSync();
		dropboxSync.setId(cursor.getLong(0));
		dropboxSync.setPath(cursor.getString(1));
		// A null or unparseable modified value yields a null date rather than an error.
		String modifiedAsString = cursor.getString(2);
		Date modified = null;
		if (modifiedAsString != null)
		{
			try
			{
				modified = dateFormat.parse(modifiedAsString);
			} catch (ParseException e)
			{
				modified = null;
			}
		}
		dropboxSync.setModified(modified);
		// Flags are stored as 0 or 1; any other value reads back as false.
		dropboxSync.setSynced(cursor.getShort(3) == 1);
		dropboxSync.setDeletedLocally(cursor.getShort(4) == 1);
		dropboxSync.setDirectory(cursor.getShort(5) == 1);
		return dropboxSync;
	}

	/**
	 * 
	 * @return List of DropboxSync objects from the database.
	 */
	public List<DropboxSync> getAll()
	{
		synchronized (syncObject)
		{
			// The read methods leave the database open, while the write methods close it when
			// done.
			SQLiteDatabase db = this.getWritableDatabase();

			List<DropboxSync> dropboxSyncList = new Vector<DropboxSync>();

			Cursor cursor = db.query(TABLE_DROPBOX_SYNC,
					allColumns,
					null,
					null,
					null,
					null,
					null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				DropboxSync dropboxSync = cursorToDropboxSync(cursor);
				dropboxSyncList.add(dropboxSync);
				cursor.moveToNext();
			}
			cursor.close();
			// Sorted in memory with PathComparator; getByPath returns its rows in query order.
			Collections.sort(dropboxSyncList, new PathComparator());
			return dropboxSyncList;
		}
	}

	/**
	 * 
	 * @param path
	 *            String relative file/directory path.
	 * @return List of DropboxSync objects from the database with a matching
	 *         path.
	 */
	public List<DropboxSync> getByPath(String path)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = this.getReadableDatabase();

			List<DropboxSync> dropboxSyncList = new Vector<DropboxSync>();
			// path has no unique constraint, so several rows can match and all are returned.
			Cursor cursor = db.query(TABLE_DROPBOX_SYNC,
					allColumns,
					COL_PATH + "=?",
					new String[] { path },
					null,
					null,
					null,
					null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				DropboxSync dropboxSync = cursorToDropboxSync(cursor);
				dropboxSyncList.add(dropboxSync);
				cursor.moveToNext();
			}
			cursor.close();
			return dropboxSyncList;
		}
	}

	/**
	 * 
	 * @return current project JSON
	 */
	public String getCurrentProject()
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = getWritableDatabase();
			StringBuilder sb = new StringBuilder();
			Cursor cursor = null;

			try
			{
				// Reading and deleting in one transaction means the project is handed out once; a
				// second call returns an empty string. If the query throws, the transaction ends
				// without success and the rows stay.
				db.beginTransaction();

				// Sorting by json_index restores the chunk order written by updateCurrentProject.
				cursor = db.query(TABLE_CURENT_PROJECT,
						allColumnsCurrentProject,
						null,
						null,
						null,
						null,
						COL_JSON_INDEX + " ASC");
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					sb.append(cursor.getString(cursor.getColumnIndex(COL_JSON)));
					cursor.moveToNext();
				}

				db.delete(TABLE_CURENT_PROJECT, null, null);

				db.setTransactionSuccessful();
			} finally
			{
				db.endTransaction();

				if (cursor != null)
					cursor.close();

				db.close();
			}

			return sb.toString();
		}
	}

	public List<String> getPathDuplicates()
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = this.getReadableDatabase();

			List<String> entries = new Vector<String>();
			String query = "SELECT count(*), path FROM dropbox_sync GROUP BY path";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				long count = cursor.getLong(0);
				String path = cursor.getString(1);
				// GROUP BY yields one row per path with its row count, so two rows for the same
				// path give count 2 and that path is returned.
				if (count > 1 && !entries.contains(path))
				{
					entries.add(path);
				}
				cursor.moveToNext();
			}
			cursor.close();
			return entries;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		sLogger.debug("Creating database");

		// Create table dopbox_sync.
		String query = "CREATE TABLE \"" + TABLE_DROPBOX_SYNC + "\""
			+ " (\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
			" \"" + COL_PATH + "\" TEXT NOT NULL," +
			" \"" + COL_MODIFIED + "\" DATETIME," +
			" \"" + COL_ISSYNCED + "\" BOOL NOT NULL," +
			" \"" + COL_ISDELETEDLOCALLY + "\" BOOL NOT NULL," +
			" \"" + COL_ISDIRECTORY + "\" BOOL NOT NULL DEFAULT 0)";

		// isDirectory defaults to 0, but saveOrUpdate writes it explicitly on every insert and
		// update.
		db.execSQL(query);

		// Create table current_project.
		String createTableStringCurrentProject = "CREATE TABLE \"" + TABLE_CURENT_PROJECT + "\""
			+ " (\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
			" \"" + COL_JSON + "\" TEXT NOT NULL," +
			" \"" + COL_JSON_INDEX + "\" INTEGER NOT NULL)";
		db.execSQL(createTableStringCurrentProject);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		sLogger.debug("Upgrading database from " + oldVersion + " to " + newVersion);
		// Only current_project is created here; existing dropbox_sync rows are left untouched.
		if (oldVersion < 3)
		{
			// Create table current_project.
			String createTableStringCurrentProject = "CREATE TABLE \"" + TABLE_CURENT_PROJECT + "\""
					+ " (\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
					" \"" + COL_JSON + "\" TEXT NOT NULL," +
					" \"" + COL_JSON_INDEX + "\" INTEGER NOT NULL)";
			db.execSQL(createTableStringCurrentProject);
		}
	}

	/** Remove all the entries from the database. */
	public void removeAll()
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// Only dropbox_sync is cleared; the current project chunks remain.
			db.delete(TABLE_DROPBOX_SYNC, null, null);
			db.close();
		}
	}

	/**
	 * Remove the entry with the id from the database.
	 * 
	 * @param id
	 *            Long ID to remove
	 */
	public void removeById(long id)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_DROPBOX_SYNC, COL_ID + "=?", new String[] { String.valueOf(id) });
			db.close();
		}
	}

	/**
	 * Remove the entry with the path from the database. (Beware: can't
	 * guarantee trivial uniqueness.)
	 * 
	 * @param path
	 *            String path to remove
	 */
	@Deprecated
	public void removeByPath(String path)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			// Deletes every row with this path, which may be more than one.
			db.delete(TABLE_DROPBOX_SYNC, COL_PATH + "=?", new String[] { path });
			db.close();
		}
	}

	/**
	 * Method to insert or update a DropboxSync object. If the id of the object
	 * is -1, it is inserted. Otherwise, the entry is updated.
	 * 
	 * @param dropboxSync
	 *            DropboxSync
	 */
	public void saveOrUpdate(DropboxSync dropboxSync)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = this.getWritableDatabase();

			String modifiedAsString = null;
			Date modified = dropboxSync.getModified();
			if (modified != null)
			{
				// Formatted with the same pattern that cursorToDropboxSync parses.
				modifiedAsString = dateFormat.format(modified.getTime());
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put(COL_PATH, dropboxSync.getPath());
			contentValues.put(COL_MODIFIED, modifiedAsString);
			// Booleans are saved by SQLite as 1 or 0, matching the checks in cursorToDropboxSync.
			contentValues.put(COL_ISSYNCED, dropboxSync.isSynced());
			contentValues.put(COL_ISDELETEDLOCALLY, dropboxSync.isDeletedLocally());
			contentValues.put(COL_ISDIRECTORY, dropboxSync.isDirectory());

			// New objects need their id set to -1 explicitly, because a fresh DropboxSync holds 0,
			// and id 0 would go to update and match no AUTOINCREMENT row. The new row id from
			// insert, or -1 if the insert fails, is written back to the object.
			if (dropboxSync.getId() == -1)
				dropboxSync.setId(db.insert(TABLE_DROPBOX_SYNC, null, contentValues));
			else
				db.update(TABLE_DROPBOX_SYNC,
						contentValues,
						COL_ID + "=?",
						new String[] { String.valueOf(dropboxSync.getId()) });

			db.close();
		}
	}

	/**
	 * To save the current project to the database.
	 * 
	 * @param json
	 *            Object to be saved.
	 */
	public void updateCurrentProject(String json)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase db = getWritableDatabase();
			try
			{
				db.beginTransaction();

				// Old chunks are removed first so that a shorter JSON leaves no stale tail.
				db.delete(TABLE_CURENT_PROJECT, null, null);

				// The JSON is stored in chunks of this many characters.
				int maxSize = 256 * 1024;

				int jsonIndex = 0;

				// Example: 600,000 characters give chunks 0 to 262,143, 262,144 to 524,287 and
				// 524,288 to 599,999, with indices 0, 1 and 2. An empty string inserts no rows,
				// and a null json throws before setTransactionSuccessful.
				for (int i = 0; i < json.length(); i += maxSize)
				{
					ContentValues contentValues = new ContentValues();
					contentValues.put(COL_JSON, json.substring(i, Math.min(json.length(), i + maxSize)));
					contentValues.put(COL_JSON_INDEX, jsonIndex);

					db.insert(TABLE_CURENT_PROJECT, null, contentValues);
					++jsonIndex;
				}

				db.setTransactionSuccessful();
			} finally
			{
				// Without setTransactionSuccessful, endTransaction rolls back the delete and any
				// inserted chunks.
				db.endTransaction();
				db.close();
			}
		}
	}
}
