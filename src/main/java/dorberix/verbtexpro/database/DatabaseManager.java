/*
 * Stores sync state for local paths and a large JSON string in an SQLite database through
 * SQLiteOpenHelper. The dropbox_sync table holds one row per path record, mapped to and from
 * DropboxSync objects, with dates as formatted text and flags as 0 or 1. The current_project table
 * holds one JSON string split into indexed chunks: updateCurrentProject replaces all chunks, and
 * getCurrentProject joins them and deletes them, so each stored value can be read once. Every
 * public data method runs inside a block synchronized on one static lock, and most of them close
 * the database before leaving.
 */
package dorberix.verbtexpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtexpro.common.utility.PathComparator;

public class DatabaseManager extends SQLiteOpenHelper {
	private String TAG = "DatabaseManager";

	private static final int DATABASE_VERSION = 3;

	private static final String DATABASE_NAME = "verbtex.sqlite";

	private final String TABLE_DROPBOX_SYNC = "dropbox_sync";
	private final String TABLE_CURENT_PROJECT = "current_project";

	private final String COL_ID = "id";
	private final String COL_PATH = "path";
	private final String COL_MODIFIED = "modified";
	private final String COL_ISSYNCED = "isSynced";
	private final String COL_ISDELETEDLOCALLY = "isDeletedLocally";
	private final String COL_ISDIRECTORY = "isDirectory";
		
	/**
	 * Static, so the lock serializes database access across every DatabaseManager instance in the
	 * process, not just within one.
	 */
	protected static final Object syncObject = new Object();

	/**
	 * cursorToDropboxSync reads columns by position, so this order must match the indexes 0 to 5
	 * used there.
	 */
	private String[] allColumns = {COL_ID, COL_PATH, COL_MODIFIED, COL_ISSYNCED, COL_ISDELETEDLOCALLY, COL_ISDIRECTORY};
	
	private final String COL_JSON = "json";
	private final String COL_JSON_INDEX = "json_index";
	private String[] allColumnsCurrentProject = {COL_ID, COL_JSON, COL_JSON_INDEX};
	
	/**
	 * Seconds precision only: milliseconds of a stored Date are lost, so a time read back can
	 * differ from the one saved.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * A null or unparseable modified value becomes a null Date rather than an error, and each flag
	 * is true only when the stored value is exactly 1.
	 */
	private DropboxSync cursorToDropboxSync(Cursor cursor) {
		DropboxSync dropboxSync = new DropboxSync();
		dropboxSync.setId(cursor.getLong(0));
		dropboxSync.setPath(cursor.getString(1));
		
		String modified = cursor.getString(2);
		Date dt = null;
		if (modified != null) {
			try {
				dt = dateFormat.parse(modified);
			} catch (ParseException e) {
				dt = null;
			}
		}
		dropboxSync.setModified(dt);
		dropboxSync.setSynced(cursor.getShort(3) == 1 ? true : false);
		dropboxSync.setDeletedLocally(cursor.getShort(4) == 1 ? true : false);
		dropboxSync.setDirectory(cursor.getShort(5) == 1 ? true : false);
		
		return dropboxSync;
	}

	public List<DropboxSync> getAll() {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();

			List<DropboxSync> dropboxSync = new Vector<DropboxSync>();
			
			Cursor cursor = database.query(TABLE_DROPBOX_SYNC, allColumns, null,
					null, null, null, null);
			// On an empty result isAfterLast is already true, so the loop is skipped and an empty
			// list comes back.
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				DropboxSync dbSync = cursorToDropboxSync(cursor);
				dropboxSync.add(dbSync);
				cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
			
			Collections.sort(dropboxSync, new PathComparator());

			return dropboxSync;
		}
	}

	public List<DropboxSync> getByPath(String path) {
		synchronized (syncObject) {
			SQLiteDatabase database = getReadableDatabase();

			List<DropboxSync> rlist = new Vector<DropboxSync>();
			// The schema does not make path unique, so several rows can match and all of them are
			// returned.
			Cursor cursor = database.query(TABLE_DROPBOX_SYNC, allColumns,
					COL_PATH + "=?", new String[] { path }, null, null, null, null);

			// get all and return
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DropboxSync dbSync = cursorToDropboxSync(cursor);
				rlist.add(dbSync);
				cursor.moveToNext();
			}

			cursor.close();
			
			return rlist;
		}
	}
	
	/**
	 * Joins all stored chunks into the original string and deletes them in the same transaction; a
	 * second call without a new update returns an empty string.
	 */
	public String getCurrentProject() {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = null;
			StringBuilder builder = new StringBuilder();

			try {
				database.beginTransaction();
				
				// Ordering by json_index rebuilds the string in the order updateCurrentProject
				// wrote the chunks.
				cursor = database.query(TABLE_CURENT_PROJECT, allColumnsCurrentProject, null, null, null, null, COL_JSON_INDEX + " ASC");
	
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					String json = cursor.getString(cursor.getColumnIndex(COL_JSON));
					builder.append(json);
					cursor.moveToNext();
				}
				
				// delete content - this actually removes known content from db
				database.delete(TABLE_CURENT_PROJECT, null, null);
				
				// set transaction successful
				database.setTransactionSuccessful();
			}
			finally {
				// If the read or delete threw before setTransactionSuccessful, ending the
				// transaction rolls it back and the chunks stay in the table.
				database.endTransaction();
			
				if (cursor != null) {
					cursor.close();
				}
				
				database.close();
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Validate against duplications
	 */
	public List<String> getPathDuplicates() {
		synchronized (syncObject) {
			SQLiteDatabase database = getReadableDatabase();

			List<String> duplicates = new Vector<String>();
			
			// GROUP BY returns one row per distinct path with its row count; only paths counted
			// more than once are collected.
			Cursor cursor = database.rawQuery("SELECT count(*), path FROM dropbox_sync GROUP BY path", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long c = cursor.getLong(0);
				String path = cursor.getString(1);
				
				if (c > 1 && !duplicates.contains(path)) {
					duplicates.add(path);
				}
				
				cursor.moveToNext();
			}
			
			cursor.close();
			
			return duplicates;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Creating database");
		// isDirectory defaults to 0 so rows written without it read back as not a directory.
		db.execSQL("CREATE TABLE \"dropbox_sync\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, \"path\" TEXT NOT NULL, \"modified\" DATETIME, \"isSynced\" BOOL NOT NULL, \"isDeletedLocally\" BOOL NOT NULL, \"isDirectory\" BOOL NOT NULL DEFAULT 0)");
		
		db.execSQL("CREATE TABLE \"current_project\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, \"json\" TEXT NOT NULL, \"json_index\" INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);
		
		// Databases older than version 3 lack current_project, so it is created here; dropbox_sync
		// is left as it was.
		if (oldVersion < 3) {
			db.execSQL("CREATE TABLE \"current_project\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, \"json\" TEXT NOT NULL, \"json_index\" INTEGER NOT NULL)");
		}
	}

	public void removeAll() {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();

			database.delete(TABLE_DROPBOX_SYNC, null, null);
			
			database.close();
		}
	}

	public void removeById(long id) {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();

			database.delete(TABLE_DROPBOX_SYNC, COL_ID + "=?",
					new String[] { String.valueOf(id) });
			
			database.close();
		}
	}

	@Deprecated
	public void removeByPath(String path) {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();

			// Deletes every row whose path matches exactly, including duplicates.
			database.delete(TABLE_DROPBOX_SYNC, COL_PATH + "=?", new String[] { path });
			
			database.close();
		}
	}

	public void saveOrUpdate(DropboxSync dbSync) {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();

			// store the date as a formatted string
			Date dt = dbSync.getModified();
			String mod = null;
			if (dt != null) {
				// A null Date is stored as a null modified column.
				mod = dateFormat.format(dt.getTime());
			}

			ContentValues values = new ContentValues();
			values.put(COL_PATH, dbSync.getPath());
			values.put(COL_MODIFIED, mod);
			values.put(COL_ISSYNCED, dbSync.isSynced());
			values.put(COL_ISDELETEDLOCALLY, dbSync.isDeletedLocally());
			values.put(COL_ISDIRECTORY, dbSync.isDirectory());

			// A new DropboxSync has id 0, so callers must set -1 to get an insert; any other id
			// takes the update branch, which changes nothing when no row has that id.
			if (dbSync.getId() == -1) {
				long id = database.insert(TABLE_DROPBOX_SYNC, null, values);
				// Writing the new row id back makes the next saveOrUpdate on the same object
				// update that row instead of inserting again.
				dbSync.setId(id);
			} else {
				database.update(TABLE_DROPBOX_SYNC, values, COL_ID + "=?",
						new String[] { String.valueOf(dbSync.getId())} );
			}
			
			database.close();
		}
	}
	
	public void updateCurrentProject(String json) {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();
			
			// init
			int batchSize = 1024 * 256;
			// With 262,144 characters per chunk, a 600,000-character string becomes three rows
			// with indexes 0, 1 and 2, the last holding 75,712 characters; an empty string leaves
			// the table empty.
			int index = 0;
			
			// open transaction
			try {
				// Clearing and inserting happen in one transaction, so a failure, including a null
				// json at json.length(), rolls back and keeps the previous chunks.
				database.beginTransaction();
				
				// clear table
				database.delete(TABLE_CURENT_PROJECT, null, null);
				
				// store the json in chunks
				for (int i = 0; i < json.length(); i += batchSize) {
					// build values
					ContentValues values = new ContentValues();
					values.put(COL_JSON, json.substring(i, Math.min(json.length(), i + batchSize )));
					values.put(COL_JSON_INDEX, index);
					
					// insert
					database.insert(TABLE_CURENT_PROJECT, null, values);
					
					index++;
				}

				// set transaction successful
				database.setTransactionSuccessful();
			}
			finally {
				database.endTransaction();
				database.close();
			}
		}
		
	}
}
