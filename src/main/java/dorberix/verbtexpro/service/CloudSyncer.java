/*
 * Keeps a local folder and a cloud folder in step by way of a database table of DropboxSync rows,
 * each holding a relative path, a synced flag, a deleted-locally flag and a modified date.
 * synchronize first drops duplicate rows, then scans the local tree to add rows for new paths and
 * flag rows whose paths vanished. It then walks the cloud tree to find newer or remotely deleted
 * items. The four work lists it fills are fields, reset on each call, and processNextSync reads
 * them, so it must only run after synchronize has filled them. Subclasses supply every cloud
 * operation through the abstract methods, and setModified clears the synced flag so the next run
 * uploads the file.
 */
package dorberix.verbtexpro.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.h;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtexpro.common.exception.PathNotFoundException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.database.DatabaseManager;
import dorberix.verbtexpro.database.DropboxSync;
import dorberix.verbtexpro.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtexpro.service.domain.CloudItem;

public abstract class CloudSyncer implements ISyncer {
	private static final String TAG = "CloudSyncer";
	
	// This is the main folder that will be used to add files. This folder will be appended to
	// the root folder. For example: /VerbTeX/<other files>
	protected String cloudRootFolder = "VerbTeX";
	/**
	 * Built once by the field initializer from the starting value of cloudRootFolder, so a later
	 * change to cloudRootFolder does not reach this string.
	 */
	protected String cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder; // for convenience
	
	protected Context context = null;
	// This preference object is used to store some information in a key/value way
	protected AppPreferencesActivity preferences = null;
	
	private DatabaseManager database = null;
	private IFilesystem filesystem = null;
	
	/**
	 * Filled by updateDatabaseFromFilesystem with database rows: rows flagged deleted locally, and
	 * rows still present locally that are not yet synced.
	 */
	private List<DropboxSync> syncLocalDeletedLocally = null;
	private List<DropboxSync> syncLocalNotSynced = null;
	
	/**
	 * Filled in synchronize. The first holds database rows that are synced but missing from the
	 * cloud scan. The second holds objects from the cloud scan, which may have no database row
	 * yet.
	 */
	private List<DropboxSync> syncCloudDeletedRemote = null;
	private List<DropboxSync> syncCloudNotSynced = null;
	
	protected CloudSyncer(Context context) {
		this.context = context;
		this.database = new DatabaseManager(this.context);
		this.filesystem = new Filesystem(this.context);
	}
	
	/**
	 * Every path passed to these operations already carries the cloudRootFolderWithSlash prefix in
	 * front of the relative path stored in the database.
	 */
	protected abstract void deleteFile(String absolutePath) throws h;
	protected abstract void deleteFolder(String absolutePath) throws h;
	protected abstract List<CloudItem> search(String absolutePath) throws h, PathNotFoundException;
	protected abstract Date createFolder(String absolutePath) throws h;
	/**
	 * revision is null when the file is new in the cloud, and the cloud item's current revision
	 * when an existing file is replaced. The returned date is stored as the row's modified date.
	 */
	protected abstract Date uploadFile(String absolutePathDeviceFile, InputStream inputStream, long length, String revision) throws PathNotFoundException;
	protected abstract Date downloadFile(String absolutePathDeviceFile, File destinationFile) throws h, IOException, PathNotFoundException;
	/**
	 * Called when the service is not linked, when the local scan fails, when the cloud scan
	 * returns false, or when synchronize catches any exception.
	 */
	protected abstract void handleError();
	
	/**
	 * Compares paths without regard to case, and two nulls count as equal. For example "/Doc.tex"
	 * and "/doc.TEX" match, so every comparison in this class treats paths that differ only in
	 * case as the same entry.
	 */
	private boolean areEqual(String path1, String path2) {
		if (path1 == null && path2 == null) {
			return true;
		} else if (path1 == null && path2 != null) {
			return false;
		} else if (path1 != null && path2 == null) {
			return false;
		} else {
			return path1.toLowerCase().equals(path2.toLowerCase());
		}
	}
	
	/**
	 * Canonical paths resolve ".." segments, so a stored path "/../x" under root /r/local becomes
	 * /r/x and fails the prefix test. The appended separator stops a sibling such as /r/localOther
	 * from passing as inside /r/local.
	 */
	private boolean isInsideFolder(File baseFolder, File file) throws IOException {
		String basePath = baseFolder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}
	

	
	private void assureDatabaseIntegrity() {
		// For every path that occurs more than once, keep only the first database entry
		List<String> lastDuplicates = this.database.getPathDuplicates();
		// Element 0 of each group survives and the rest are deleted by id. This runs before the
		// local scan so that the later lookups by path find a single row where possible.
		for(int i=0; i < lastDuplicates.size(); i++) {
			String path = lastDuplicates.get(i);
			
			List<DropboxSync> elements = this.database.getByPath(path);
			for(int j=1; j < elements.size(); j++) {
				DropboxSync item = elements.get(j);
				Log.w(TAG, "Duplicate: " + item.getPath());
				this.database.removeById(item.getId());
			}
		}
	}
	
	// root = /VerbTeX
	private boolean getFileStructureCloud(String rootFolder, List<DropboxSync> elements) throws h, PathNotFoundException {
		// search lists only direct children, so the method recurses into each directory right
		// after adding it, depth first, and a parent always comes before its contents.
		List<CloudItem> entries = search(rootFolder);
		for(CloudItem entry : entries) {
			DropboxSync dropboxSync = new DropboxSync();
			dropboxSync.setId((long) -1);
			
			String path = entry.getAbsolutePath();
			// Strips the cloud root prefix so cloud paths line up with local relative paths. For
			// example "/VerbTeX/ch/a.tex" becomes "/ch/a.tex". The prefix test is case-sensitive.
			if (path.startsWith(this.cloudRootFolderWithSlash)) {
				path = path.substring(this.cloudRootFolderWithSlash.length());
			}
			dropboxSync.setPath(path);
			
			dropboxSync.setModified(entry.getModifiedAt());
			dropboxSync.setDirectory(entry.isDirectory());
			elements.add(dropboxSync);
			if (dropboxSync.isDirectory()) {
				if (!getFileStructureCloud(entry.getAbsolutePath(), elements)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns false when the folder is missing, is not a directory or cannot be listed. A failure
	 * in any nested folder aborts the whole scan.
	 */
	private boolean getFileStructureLocal(String absolutePath, String currentPath, List<DropboxSync> elements) {
		File practiceRoot = new File(absolutePath);
		if (practiceRoot.exists() == true) {
			if (practiceRoot.isDirectory() == false) {
				return false;
			}
		} else {
			return false;
		}
		
		File[] files = practiceRoot.listFiles();
		if (files == null) {
			return false;
		}
		
		for(File inner : files) {
			// Skips entries that disappeared between the listing and this check.
			if (inner.exists() == false) {
				continue;
			}
			
			DropboxSync dropboxSync = new DropboxSync();
			dropboxSync.setId((long) -1);
			dropboxSync.setSynced(false);
			dropboxSync.setDeletedLocally(false);
			// currentPath starts empty, so a file main.tex in the root gets "/main.tex" and a file
			// a.tex in folder ch gets "/ch/a.tex". These relative paths are the keys used in the
			// database.
			String pathToStudyFile = currentPath + "/" + inner.getName();
			dropboxSync.setPath(pathToStudyFile);
			
			String absolutePathSearch = absolutePath + "/" + inner.getName();
			String pathToStudyFileSearch = currentPath + "/" + inner.getName();
			if(inner.isDirectory() == true) {
				dropboxSync.setDirectory(true);
				elements.add(dropboxSync);
				if (getFileStructureLocal(absolutePathSearch, pathToStudyFileSearch, elements) == false) {
					return false;
				}
			} else {
				dropboxSync.setDirectory(false);
				elements.add(dropboxSync);
			}
		}
		
		return true;
	}
	
	private void processNextSync() throws h, IOException {
		// Repeats the link check because the cloud may have been unlinked since synchronize began.
		if (this.isLinked() == false) {
			this.handleError();
			return;
		}
		
		for(int i=0; i < this.syncLocalDeletedLocally.size(); i++) {
			DropboxSync metadataDropbox = this.syncLocalDeletedLocally.get(i);
			Log.i(TAG, "Deleted locally, remove from cloud: " + metadataDropbox.getPath() + " (folder: " + metadataDropbox.isDirectory() + ")");
		}
		
		for(int i=0; i < this.syncLocalNotSynced.size(); i++) {
			DropboxSync metadataDropbox = this.syncLocalNotSynced.get(i);
			Log.i(TAG, "Modified locally, upload to cloud: " + metadataDropbox.getPath() + " (folder: " + metadataDropbox.isDirectory() + ")");
		}
				
		for(int i=0; i < this.syncCloudDeletedRemote.size(); i++) {
			DropboxSync metadataDropbox = this.syncCloudDeletedRemote.get(i);
			Log.i(TAG, "Deleted in cloud, remove locally: " + metadataDropbox.getPath() + " (folder: " + metadataDropbox.isDirectory() + ")");
		}
		
		for(int i=0; i < this.syncCloudNotSynced.size(); i++) {
			DropboxSync metadataDropbox = this.syncCloudNotSynced.get(i);
			Log.i(TAG, "Modified in cloud, download to local: " + metadataDropbox.getPath() + " (folder: " + metadataDropbox.isDirectory() + ")");
		}
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Each local path below is this root, plus a separator and PLACE_LOCAL, with the stored
		// relative path appended.
		File rootFolderFile = Global.getRootFolder(sharedPreferences);
		
		int index = 0;
		while (index < this.syncLocalDeletedLocally.size()) {
			DropboxSync metadataDropbox = this.syncLocalDeletedLocally.get(index);
			// For "/ch/a.tex" the name is "a.tex" and the parent is "/ch". When the parent equals
			// the separator itself, it is replaced with the empty constant so that the search
			// lists the cloud root folder.
			File testFile = new File(metadataDropbox.getPath());
			String name = testFile.getName();
			String absolutePathParent = testFile.getParent();
			if (areEqual(absolutePathParent, Constant.CHARACTER_SEPARATOR)) {
				absolutePathParent = Constant.CHARACTER_EMPTY;
			}
			List<CloudItem> contentDropbox = null;
			
			boolean foundCloudPath = true;
			try {
				contentDropbox = this.search(this.cloudRootFolderWithSlash + absolutePathParent);
			} catch (PathNotFoundException e) {
				foundCloudPath = false;
				Log.e(TAG, "[processNextSync] The path '" + this.cloudRootFolderWithSlash + absolutePathParent + "' was not found. Remove it from database");
			}
			
			if (foundCloudPath == false) {
				// If the parent folder is gone from the cloud, the item is gone too, so only the
				// row is dropped.
				this.database.removeById(metadataDropbox.getId());
			} else {
				boolean contains = false;
				// The child is matched by name without regard to case. The cloud item's own type,
				// not the row's, decides whether a file or a folder delete is issued.
				for(CloudItem cloudItem : contentDropbox) {
					File fileDropbox = new File(cloudItem.getAbsolutePath());
					if (areEqual(fileDropbox.getName(), name) == true) {
						contains = true;
						if (cloudItem.isDirectory()) {
							this.deleteFolder(this.cloudRootFolderWithSlash + metadataDropbox.getPath());
						} else {
							this.deleteFile(this.cloudRootFolderWithSlash + metadataDropbox.getPath());
						}
						this.database.removeById(metadataDropbox.getId());
						break;
					}
				}
				
				// Whichever branch runs, the row of every locally deleted item leaves the database
				// once this loop finishes, unless a cloud call throws.
				if (contains == false) {
					// The element is not in the cloud (anymore), so only the database entry is removed
					Log.w(TAG, "The file " + name + " does not exist in cloud. Do nothing.");
					this.database.removeById(metadataDropbox.getId());
				}
			}
			
			index++;
		}
		
		index = 0;
		while (index < this.syncLocalNotSynced.size()) {
			DropboxSync metadataDropbox = this.syncLocalNotSynced.get(index);
			File testFile = new File(metadataDropbox.getPath());
			String name = testFile.getName();
			String absolutePathParent = testFile.getParent();
			if (areEqual(absolutePathParent, Constant.CHARACTER_SEPARATOR)) {
				absolutePathParent = Constant.CHARACTER_EMPTY;
			}
			List<CloudItem> contentDropbox = null;
			
			boolean foundCloudPath = true;
			try {
				contentDropbox = this.search(this.cloudRootFolderWithSlash + absolutePathParent);
			} catch (PathNotFoundException e) {
				foundCloudPath = false;
				Log.e(TAG, "[processNextSync] The path '" + this.cloudRootFolderWithSlash + absolutePathParent + "' was not found. Remove it from database");
			}
			
			if (foundCloudPath == false) {
				this.database.removeById(metadataDropbox.getId());
			} else {
				boolean contains = false;
				for(CloudItem cloudItem : contentDropbox) {
					File fileDropbox = new File(cloudItem.getAbsolutePath());
					if (areEqual(fileDropbox.getName(), name) == true) {
						contains = true;
						// The file is uploaded only when both sides are files. If either side is a
						// directory, the row is simply marked synced with the cloud item's date.
						if (!cloudItem.isDirectory() && !metadataDropbox.isDirectory()) {
							File rootFile = new File(rootFolderFile.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
							File toUploadfile = new File(rootFile.getAbsolutePath() + metadataDropbox.getPath());
							InputStream inputStream = null;
							try {
								inputStream = new FileInputStream(toUploadfile);						
								// Passes the existing cloud revision because this replaces a file
								// that is already there, unlike the new-file upload below, which
								// passes null.
								Date modified = this.uploadFile(this.cloudRootFolderWithSlash + metadataDropbox.getPath(), inputStream, toUploadfile.length(), cloudItem.getRevision());
								
								metadataDropbox.setSynced(true);
								metadataDropbox.setModified(modified);
								this.database.saveOrUpdate(metadataDropbox);
							} catch (FileNotFoundException ex) {
								Log.e(TAG, "Could not upload file since file does not exist", ex);
								this.database.removeById(metadataDropbox.getId());
								// On failure the remaining cloud items are still checked
								continue;
							} catch (PathNotFoundException exception) {
								this.database.removeById(metadataDropbox.getId());
								continue;
							} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException e) {
										Log.e(TAG, "Could not close input stream", e);
									}
								}
							}	
						} else {
							Log.d(TAG, String.format("The element '%s' or '%s' is a directory. Do nothing.", cloudItem.getAbsolutePath(), metadataDropbox.getPath()));
							metadataDropbox.setSynced(true);
							metadataDropbox.setModified(cloudItem.getModifiedAt());
							this.database.saveOrUpdate(metadataDropbox);
						}
						
						break;
					}
				}
				
				// The item has no match in its cloud parent, so it is created there. A directory
				// becomes a new cloud folder, and a file is uploaded with a null revision.
				if (contains == false) {
					if (metadataDropbox.isDirectory()) {
						Date modified = this.createFolder(this.cloudRootFolderWithSlash + metadataDropbox.getPath());
						metadataDropbox.setSynced(true);
						metadataDropbox.setModified(modified);
						
						this.database.saveOrUpdate(metadataDropbox);
					} else {
						File rootFile = new File(rootFolderFile.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
						File toUploadfile = new File(rootFile.getAbsolutePath() + metadataDropbox.getPath());
						InputStream inputStream = null;
						try {
							inputStream = new FileInputStream(toUploadfile);						
							Date modified = this.uploadFile(this.cloudRootFolderWithSlash + metadataDropbox.getPath(), inputStream, toUploadfile.length(), null);
							
							metadataDropbox.setSynced(true);
							metadataDropbox.setModified(modified);
							this.database.saveOrUpdate(metadataDropbox);
						} catch (FileNotFoundException ex) {
							Log.e(TAG, "Could not upload file since file does not exist", ex);
							this.database.removeById(metadataDropbox.getId());
						} catch (PathNotFoundException exception) {
							this.database.removeById(metadataDropbox.getId());
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									Log.e(TAG, "Could not close input stream", e);
								}
							}
						}
					}					
				}
			}
			
			index++;
		}
		
		// Removes local copies of items that were synced before but are now missing in the cloud.
		// tryDeleteDirectory is used for files and folders alike.
		for(int i=0; i < this.syncCloudDeletedRemote.size(); i++) {
			DropboxSync metadataDropbox = this.syncCloudDeletedRemote.get(i);
			File rootFile = new File(rootFolderFile.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
			File toRemoveFile = new File(rootFile.getAbsolutePath() + metadataDropbox.getPath());
			// A stored path whose canonical form lands outside the local folder is not deleted.
			// Only its row is dropped.
			if (!isInsideFolder(rootFile, toRemoveFile)) {
				Log.w(TAG, "The path " + metadataDropbox.getPath() + " is outside of the local folder. Do nothing.");
				this.database.removeById(metadataDropbox.getId());
				continue;
			}
			this.filesystem.tryDeleteDirectory(toRemoveFile);
			this.database.removeById(metadataDropbox.getId());
		}
		
		for(int i=0; i < this.syncCloudNotSynced.size(); i++) {
			DropboxSync metadataDropbox = this.syncCloudNotSynced.get(i);
			// Directories are created locally with mkdirs, which also creates any missing parent
			// folders, and no download call is made for them.
			if (metadataDropbox.isDirectory()) {
				File rootFile = new File(rootFolderFile.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
				File toDownloadDirectory = new File(rootFile.getAbsolutePath() + metadataDropbox.getPath());
				if (!isInsideFolder(rootFile, toDownloadDirectory)) {
					Log.w(TAG, "The path " + metadataDropbox.getPath() + " is outside of the local folder. Do nothing.");
					continue;
				}
				if (toDownloadDirectory.exists() == false) {
					toDownloadDirectory.mkdirs();
				}
				
				// Every existing row for the path is marked synced with the cloud date. If there
				// is none, the cloud-scan object itself is stored as a new row.
				List<DropboxSync> dropboxEntries = this.database.getByPath(metadataDropbox.getPath());
				if (dropboxEntries.size() > 0) {
					for(int j=0; j < dropboxEntries.size(); j++) {
						DropboxSync dropboxSync = dropboxEntries.get(j);
						dropboxSync.setSynced(true);
						dropboxSync.setModified(metadataDropbox.getModified());
						this.database.saveOrUpdate(dropboxSync);
					}
				} else {
					metadataDropbox.setSynced(true);
					this.database.saveOrUpdate(metadataDropbox);
				}
				// Restart from the beginning after removing the handled directory
				this.syncCloudNotSynced.remove(i);
				// Setting i to -1 makes the loop increment start the next pass at 0. Each restart
				// follows the removal of one directory, so the list shrinks and the loop ends.
				i = -1;
			} else {
				File rootFile = new File(rootFolderFile.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
				File toDownloadFile = new File(rootFile.getAbsolutePath() + metadataDropbox.getPath());
				if (!isInsideFolder(rootFile, toDownloadFile)) {
					Log.w(TAG, "The path " + metadataDropbox.getPath() + " is outside of the local folder. Do nothing.");
					continue;
				}
				Date date = null;
				try {
					// Writes the cloud file to its local location. The returned date becomes the
					// row's modified date, so the next run does not see the file as newer.
					date = this.downloadFile(this.cloudRootFolderWithSlash + metadataDropbox.getPath(), toDownloadFile);
				} catch (PathNotFoundException e) {
					// The file vanished in the cloud between the scan and the download, so its row
					// is removed and the next item is processed.
					this.database.removeById(metadataDropbox.getId());
					continue;
				}
				
				List<DropboxSync> dropboxEntries = this.database.getByPath(metadataDropbox.getPath());
				if (dropboxEntries.size() > 0) {
					for(int j=0; j < dropboxEntries.size(); j++) {
						DropboxSync dropboxSync = dropboxEntries.get(j);
						dropboxSync.setSynced(true);
						dropboxSync.setModified(date);
						this.database.saveOrUpdate(dropboxSync);
					}
				} else {
					metadataDropbox.setSynced(true);
					metadataDropbox.setModified(date);
					this.database.saveOrUpdate(metadataDropbox);
				}
			}
		}
	}
	
	private boolean updateDatabaseFromFilesystem() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		File rootFolderFile = Global.getRootFolder(sharedPreferences);
		List<DropboxSync> currentFilesTable = new Vector<DropboxSync>();
		// The scan starts with an empty relative path, so stored paths begin with a separator,
		// matching the cloud paths after their prefix is stripped.
		boolean result = this.getFileStructureLocal(new File(rootFolderFile.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL).getAbsolutePath(), Constant.CHARACTER_EMPTY, currentFilesTable);
		if (result == false) {
			return false;
		}
		List<DropboxSync> databaseEntries = this.database.getAll();
		
		// Every local path with no row, compared without regard to case, is stored as a new
		// unsynced row. For example a new file "/new.tex" gets a row with synced false and is
		// queued for upload below.
		for(int i=0; i < currentFilesTable.size(); i++) {
			DropboxSync metadataLocalStudy = currentFilesTable.get(i);
			boolean found = false;
			
			for(int j=0; j < databaseEntries.size(); j++) {
				DropboxSync metadataFileSystem = databaseEntries.get(j);
				if (areEqual(metadataLocalStudy.getPath(), metadataFileSystem.getPath())) {
					found = true;
				}
			}
			
			if (found == false) {			
				this.database.saveOrUpdate(metadataLocalStudy);
			}
		}
		
		// Rows whose path no longer exists locally are flagged deleted locally. Rows that are
		// already flagged are not written again.
		for(int i=0; i < databaseEntries.size(); i++) {
			DropboxSync metadataDropbox = databaseEntries.get(i);
			boolean found = false;
			
			for(int j=0; j < currentFilesTable.size(); j++) {
				DropboxSync metadataFileSystem = currentFilesTable.get(j);
				if (areEqual(metadataDropbox.getPath(), metadataFileSystem.getPath())) {
					found = true;
				}
			}
			
			if (found == false) {
				if (metadataDropbox.isDeletedLocally() == false) {
					metadataDropbox.setDeletedLocally(true);
					this.database.saveOrUpdate(metadataDropbox);
				}
			}
		}
		
		// Reads the table again so that the rows just added or flagged are included. A flagged row
		// goes only into the delete list, even if it is also unsynced.
		List<DropboxSync> finalFileSystemTable = this.database.getAll();
		for(int i=0; i < finalFileSystemTable.size(); i++) {
			DropboxSync metadataFileSystem = finalFileSystemTable.get(i);
			if (metadataFileSystem.isDeletedLocally() == true) {
				this.syncLocalDeletedLocally.add(metadataFileSystem);
			}
			if ((metadataFileSystem.isDeletedLocally() == false) && (metadataFileSystem.isSynced() == false)) {
				this.syncLocalNotSynced.add(metadataFileSystem);
			}
		}
		
		return true;
	}

	@Override
	public void synchronize() {
		if (this.isLinked() == false) {
			Log.d(TAG, "Cloud service is not linked. Do nothing.");
			return;
		}
		
		Log.i(TAG, "Synchronize with cloud");
		
		// The lists are recreated on every call, so nothing left over from an earlier run is
		// processed again.
		this.syncLocalDeletedLocally = new Vector<DropboxSync>();
		this.syncLocalNotSynced = new Vector<DropboxSync>();
		
		this.syncCloudDeletedRemote = new Vector<DropboxSync>();
		this.syncCloudNotSynced = new Vector<DropboxSync>();
		
		this.assureDatabaseIntegrity();
		
		boolean result = this.updateDatabaseFromFilesystem();
		if (result == false) {
			this.handleError();
			return;
		}
		
		try {
			boolean foundVerbTeX = false;			
			// Lists the cloud root and creates the application folder there if no entry matches
			// it.
			List<CloudItem> vector = this.search(Constant.CHARACTER_SEPARATOR);
			for(CloudItem dropboxEntry : vector) {
				if (areEqual(dropboxEntry.getName(), this.cloudRootFolderWithSlash) == true) {
					foundVerbTeX = true;
					break;
				}
			}
			
			if (foundVerbTeX == false) {
				this.createFolder(this.cloudRootFolderWithSlash);
			}
			
			// Collect the file structure in the cloud
			List<DropboxSync> cloudFileSystemList = new Vector<>();
			result = this.getFileStructureCloud(this.cloudRootFolderWithSlash, cloudFileSystemList);
			if (result == false) {
				this.handleError();
				return;
			}
			
			// Compare cloud entries with upstream database entries
			for(DropboxSync metadataService : cloudFileSystemList) {
				List<DropboxSync> metadataUpstreamList = this.database.getByPath(metadataService.getPath());
						
				// A cloud item with no row is new to this device and is queued for download.
				if (metadataUpstreamList.size() == 0) {
					this.syncCloudNotSynced.add(metadataService);
				} else if (metadataUpstreamList.size() == 1) {
					DropboxSync metadataUpstream = metadataUpstreamList.get(0);
					// Downloads only when the row is synced and older than the cloud copy. For
					// example a row at 10:00 against a cloud date of 10:05 triggers a download. An
					// unsynced row holds a local edit and is left for upload, and a null date on
					// either side skips the item.
					if (metadataUpstream.isSynced() && metadataUpstream.getModified() != null && metadataService.getModified() != null && metadataUpstream.getModified().compareTo(metadataService.getModified()) < 0) {
						this.syncCloudNotSynced.add(metadataService);
					}
				} else {
					// More than one database entry for the same path: keep only the first one
					Log.e(TAG, "Warning: There exists more than one path: " + metadataService.getPath());
					for(int i=1; i < metadataUpstreamList.size(); i++) {
						DropboxSync metadataRemove = metadataUpstreamList.get(i);
						Log.w(TAG, "Remove path: " + metadataRemove.getPath());
						this.database.removeById(metadataRemove.getId());
					}
					DropboxSync metadataUpdate = metadataUpstreamList.get(0);
					if (metadataUpdate.isSynced() && metadataUpdate.getModified() != null && metadataService.getModified() != null && metadataUpdate.getModified().compareTo(metadataService.getModified()) < 0) {
						this.syncCloudNotSynced.add(metadataService);
					}
				}
			}
						
			List<DropboxSync> upstreamDatabaseEntries = this.database.getAll();
			
			// Each row is checked against the whole cloud list. A synced row with no cloud match
			// was deleted remotely, while an unsynced row with no match is a local addition that
			// the upload step handles.
			for(int i=0; i < upstreamDatabaseEntries.size(); i++) {
				DropboxSync metadataUpstream = upstreamDatabaseEntries.get(i);
				boolean found = false;
				for(int j=0; j < cloudFileSystemList.size(); j++) {
					DropboxSync metadataCloud = cloudFileSystemList.get(j);
					if (areEqual(metadataCloud.getPath(), metadataUpstream.getPath()) == true) {
						found = true;
					}
				}
				
				if ((found == false) && (metadataUpstream.isSynced() == true)) {
					this.syncCloudDeletedRemote.add(metadataUpstream);
				}
			}
			
			// Deletions and uploads of local changes run before the cloud-side deletions and
			// downloads inside this call.
			this.processNextSync();
		} catch (Exception ex) {
			Log.e(TAG, "Something went wrong while synchronizing", ex);
			this.handleError();
			return;
		}
		
		Log.i(TAG, "Successfully synchronized with cloud");
	}

	@Override
	public void setPreferenceContext(AppPreferencesActivity context) {
		this.preferences = context;
	}

	public Context getContext() {
		return this.context;
	}
	
	@Override
	public void setModified(String absolutePath) {
		try {
			// Adds a leading slash so the path matches stored relative paths such as "/ch/a.tex".
			if (absolutePath.startsWith("/") == false) {
				absolutePath = "/" + absolutePath;
			}
			
			// Rows change only while linked. Every row for the path is marked unsynced, so the
			// next synchronize queues it for upload instead of overwriting it with a download.
			if (this.isLinked() == true) {
				List<DropboxSync> databaseMetadata = this.database.getByPath(absolutePath);
				for(int i=0; i < databaseMetadata.size(); i++) {
					DropboxSync metadata = databaseMetadata.get(i);
					metadata.setSynced(false);
					this.database.saveOrUpdate(metadata);
				}
			}			
		} catch (Exception ex) {
			Log.e(TAG, "Could not set file to modified", ex);
		}
	}
}
