/*
 * Keeps a local folder under the app directory and a folder tree in a cloud storage service in
 * step, using a database of DropboxSync records keyed by relative path (such as "/notes/a.tex")
 * that remember each item's last synced state and modification time. synchronize() drives one run
 * in order: it removes duplicate records, scans the local tree to add new records and flag local
 * deletions, makes sure the cloud root folder exists, and scans the cloud tree to find items that
 * are new, newer or deleted remotely. processNextSync() then applies four passes in a fixed order:
 * delete in the cloud, upload, delete locally, download. Subclasses supply the transport through
 * the abstract search, upload, download, createFolder and delete methods, and report failures
 * through handleError. The four work lists and the progress counters are instance state that each
 * call to synchronize() rebuilds.
 */
package dorberix.verbtex.service;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.exception.PathNotFoundException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.database.DropboxSync;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.service.domain.CloudItem;

public abstract class CloudSyncer implements ISyncer {
    
	private static final ILogger logger = LogManager.getLogger();
    protected String cloudRootFolder = "VerbTeX";
    /**
     * Computed once, when the object is built, from the initial cloudRootFolder. Assigning
     * cloudRootFolder later does not update it, so the two fields need setting together.
     */
    protected String cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder;
    protected AppPreferencesActivity preferences = null;
    private DatabaseManager database = null;
    private IFilesystem filesystem = null;
    /**
     * Work lists for one run. The first two are filled by updateDatabaseFromFilesystem and the
     * last two by synchronize, and processNextSync consumes all four. They stay null until
     * synchronize first runs.
     */
    private List<DropboxSync> syncLocalDeletedLocally = null;
    private List<DropboxSync> syncLocalNotSynced = null;
    private List<DropboxSync> syncCloudDeletedRemote = null;
    private List<DropboxSync> syncCloudNotSynced = null;
    /**
     * Both flags are set to true during a run, and only the fully successful path at the end of
     * synchronize sets them back to false; the early returns leave them as they are.
     */
    protected boolean isRunning = false;
    protected boolean isSyncing = false;
    /**
     * progressTotal is set at the start of processNextSync. Each pass adds one to progressDone
     * before it works on an item, so skipped or failed items are counted too.
     */
    private int progressTotal = 0;
    private int progressDone = 0;
    protected Context context;

    /** is called when the process 'synchronize' gets an error. */
    protected abstract void handleError(CloudSyncerError e);

    /**
     * Each syncer owns its own DatabaseManager and Filesystem, both bound to the given context.
     */
    protected CloudSyncer(Context context) {
        this.context = context;
        database = new DatabaseManager(context);
        filesystem = new Filesystem(context);
    }

    /**
     * Null-safe path comparison that ignores case through toLowerCase. For example "/Doc.tex"
     * equals "/doc.TEX", and null equals only null.
     */
    private boolean areEqual(String a, String b) {
        if (a == null && b == null)
            return true;
        if (a == null && b != null)
            return false;
        if (a != null && b == null)
            return false;

        return a.toLowerCase().equals(b.toLowerCase());
    }

    /**
     * For each path the database reports as duplicated, keeps the first record that getByPath
     * returns and removes the others by id. Which record survives depends on the order getByPath
     * returns them in.
     */
    private void assureDatabaseIntegrity() {
        List<String> duplicates = database.getPathDuplicates();
        for (int i = 0; i < duplicates.size(); i++) {
            String path = duplicates.get(i);
            List<DropboxSync> all = database.getByPath(path);
            for (int j = 1; j < all.size(); j++) {
                DropboxSync db = all.get(j);
                logger.warn("Duplicate: " + db.getPath());
                database.removeById(db.getId());
            }
        }
    }

    /**
     * The function 'getFileStructureCloud' searches recursively
     * through all folders from cloud-service and writes all found files
     * or folders into {@code list}
     * 
     * @param path
     * @param list
     * @return false If any error occurs while searching. true Otherwise.
     * @throws PathNotFoundException 
     * @throws DbxException 
     */
    private boolean getFileStructureCloud(String path, List<DropboxSync> list) throws DbxException, PathNotFoundException {
        List<CloudItem> result;
        // PathNotFoundException and DbxException from search are not caught here; they go to
        // synchronize, which reports them through handleError.
        result = search(path);

        for (CloudItem ci : result) {
        	
        	// Correct name 
        	String name = null;
        	// Strips one leading separator so the name can be matched against IGNORE_FOLDERS; for
        	// example "/Foo" becomes "Foo".
        	if(ci.getName().startsWith(Constant.CHARACTER_SEPARATOR)) {
        		name = ci.getName().substring(1);
        	} else {
        		name = ci.getName();
        	}
        	
        	// Is folder to be ignored?
            if(ci.isDirectory() && Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(name)) {
                // Skipping an ignored folder also skips its whole subtree, because the recursion
                // below is never reached.
                continue;        		
        	}
        	
        	// Set path to cloud sync object        	
            DropboxSync dropboxSync = new DropboxSync();
            // Id -1 is also used by the local scan for records built from a scan rather than read
            // from the database.
            dropboxSync.setId(-1);                                    
        	// Makes the path relative to the cloud root so it matches the local relative paths.
        	// For example "/VerbTeX/a/b.tex" becomes "/a/b.tex".
        	if(ci.getAbsolutePath().startsWith(this.cloudRootFolderWithSlash)) {        		        		
        		String path2 = ci.getAbsolutePath().substring(this.cloudRootFolderWithSlash.length());
        		dropboxSync.setPath(path2);        		        	
        	} else {
        		dropboxSync.setPath(ci.getAbsolutePath());
        	}
            
            // Set last modified date and folder flag to cloud sync object          
            dropboxSync.setModified(ci.getModifiedAt());
            dropboxSync.setDirectory(ci.isDirectory());
            list.add(dropboxSync);

            // Search recursively
            if (dropboxSync.isDirectory()) {            	
                // Recurses with the full cloud path, because search works on absolute cloud paths,
                // while the stored path stays relative.
                boolean b = getFileStructureCloud(ci.getAbsolutePath(), list);
                if (!b) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The function 'getFileStructureLocal' searches recursively
     * through all local files and folders and writes all found files or folders
     * into {@code list}
     * 
     * @param path
     * @param pathRelative
     * @param list
     * @return false If any error occurs while searching. true Otherwise.
     */
    private boolean getFileStructureLocal(String path, String pathRelative, List<DropboxSync> list) {        

        // A missing local root makes the whole scan fail, which synchronize reports as a Database
        // error.
        File f = new File(path);
        if (!f.exists() || !f.isDirectory()) {
            return false;
        }

        // listFiles returns null when the directory cannot be read, and that is treated as a
        // failure.
        File[] children = f.listFiles();        
        if(children == null) {
            return false;
        }

        for (File file : children) {        
            if(!file.exists()) {
                continue;
            }

            DropboxSync db = new DropboxSync();
            db.setId(-1);
            // New scan records start unsynced and not deleted, so once saved they become upload
            // candidates.
            db.setSynced(false);
            db.setDeletedLocally(false);
            // The root call passes an empty prefix, so a top-level file "a.tex" gets the path
            // "/a.tex" and a nested one gets "/notes/a.tex".
            db.setPath(pathRelative + "/" + file.getName());

            String fileAbsPath = path + "/" + file.getName();
            String filePathRelative = pathRelative + "/" + file.getName();
            if (file.isDirectory()) {
            	// Ignored folders and everything inside them are never recorded.
            	if(!Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName())) {
            		db.setDirectory(true);
            		list.add(db);
                    // A failure in any subfolder aborts the whole scan rather than skipping that
                    // branch.
                    boolean b = getFileStructureLocal(fileAbsPath, filePathRelative, list);
                    if (!b) {
                        return false;
                    }
            	}            
            } else {
                db.setDirectory(false);
                list.add(db);
            }
        }

        return true;
    }

    /** synchronizes the collected local and cloud changes. */
    @SuppressWarnings({ "resource" })
    private void processNextSync() throws Exception {
        
    	isSyncing = true;

		// The link is checked again here because processNextSync works on the cloud and the link
		// state may have changed since synchronize checked it.
		if (!isLinked()) {
			handleError(new CloudSyncerError(CloudSyncerError.Type.NotLinked, "Not linked"));
			return;
		}

		// Init syncer progress
		progressTotal = syncLocalDeletedLocally.size() + syncLocalNotSynced.size() + syncCloudDeletedRemote.size()
				+ syncCloudNotSynced.size();
		progressDone = 0;

		// These loops only log the planned actions; nothing is changed until the S1 pass below.
		for (int i = 0; i < syncLocalDeletedLocally.size(); i++) {
			DropboxSync dropboxSync = syncLocalDeletedLocally.get(i);
			logger.info("Deleted locally, remove from cloud: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
		}
		for (int i = 0; i < syncLocalNotSynced.size(); i++) {
			DropboxSync dropboxSync = syncLocalNotSynced.get(i);
			logger.info("Modified locally, upload to cloud: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
		}
		for (int i = 0; i < syncCloudDeletedRemote.size(); i++) {
			DropboxSync dropboxSync = syncCloudDeletedRemote.get(i);
			logger.info("Deleted in cloud, remove locally: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
		}
		for (int i = 0; i < syncCloudNotSynced.size(); i++) {
			DropboxSync dropboxSync = syncCloudNotSynced.get(i);
			logger.info("Modified in cloud, download to local: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
		}

		// Synchronize
		File appDir = AppFile.getAppDir(VerbTexApplication.getAppContext());

		// S1. DELETED LOCALLY --> REMOVE FROM CLOUD
        for (int i = 0; i < this.syncLocalDeletedLocally.size(); i++) {
        	
        	// The counter moves before the work, so it still moves when the item hits continue.
        	progressDone++;        	
        	
            DropboxSync dropboxSync = this.syncLocalDeletedLocally.get(i);
            String path = dropboxSync.getPath();
            File f = new File(path);
            String name = f.getName();
            String parentPath = f.getParent();
            
            // A top-level path such as "/a.tex" has the parent "/". That parent is mapped to empty
            // so the search path becomes "/VerbTeX" and not "/VerbTeX/".
            if(areEqual(parentPath, Constant.CHARACTER_SEPARATOR)) {
            	parentPath = Constant.CHARACTER_EMPTY;
            }
            
            // 1. Fetch all nodes in the parent directory
			boolean found = false;
            List<CloudItem> result;
			try {
				// The parent folder is listed so the item can be found by name. If the parent is
				// missing in the cloud, there is nothing to delete and the record is simply
				// dropped.
				result = search(cloudRootFolderWithSlash + parentPath);
			} catch (PathNotFoundException e1) {
				logger.error("[processNextSync] The path '" + cloudRootFolderWithSlash + parentPath + "' was not found. " +
						"Remove it from database");
				database.removeById(dropboxSync.getId());
				continue;
			}
			
			// 2. Look for the node that has to be removed			
            for (CloudItem ci : result) {

				// Only the last path segment is compared, ignoring case, against the entries of
				// the parent folder.
				String name2 = new File(ci.getAbsolutePath()).getName();
				if (areEqual(name2, name)) {

					if(ci.isDirectory()) {
						// The delete uses the stored relative path with the cloud root in front;
						// the folder or file call is chosen from the cloud item's type, not the
						// record's type.
						deleteFolder(cloudRootFolderWithSlash + dropboxSync.getPath());
					} else {
						deleteFile(cloudRootFolderWithSlash + dropboxSync.getPath());
					}
					found = true;
					break;
				}
            }

            // 2. Not found while searching in cloud				
			if(!found) {
            	// Whether the item was found or not, its record is removed from the database next,
            	// so a local deletion is handled only once.
            	logger.warn("The file " + name + " does not exist in cloud. Do nothing.");
            }
            
            // 3. Modify database
            database.removeById(dropboxSync.getId());
        }

        // S2. MODIFIED LOCALLY --> SYNCHRONIZE LOCALLY WITH CLOUD
        for (int ii = 0; ii < this.syncLocalNotSynced.size(); ii++) {
        	
        	progressDone++;
        	
            DropboxSync dropboxSync = this.syncLocalNotSynced.get(ii);
            String path = dropboxSync.getPath();
            File f = new File(path);
            String name = f.getName();
            String parentPath = f.getParent();
            
            if(areEqual(parentPath, Constant.CHARACTER_SEPARATOR)) {
            	parentPath = Constant.CHARACTER_EMPTY;
            }
            
            // 1. Fetch all nodes in the parent directory
            boolean found = false;
            List<CloudItem> result;
            
			try {
				// As in S1, a missing parent folder means the record is dropped instead of
				// uploaded.
				result = search(cloudRootFolderWithSlash + parentPath);
			} catch (PathNotFoundException e1) {
				logger.error("[processNextSync] The path '" + cloudRootFolderWithSlash + parentPath + "' was not found. " + 
							"Remove it from database");
				database.removeById(dropboxSync.getId());
				continue;
			}


			// 2. Look for the node
            for (CloudItem ci : result) {             	            	
				String name2 = new File(ci.getAbsolutePath()).getName();
				if (areEqual(name2, name)) {
					// found is set on any name match, even if the upload below fails, so the
					// create-or-upload branch after the loop is not taken for this item.
					found = true;
					// 3. IS DIRECTORY
					if (ci.isDirectory() || dropboxSync.isDirectory()) {
						// A folder that already exists in the cloud needs no upload. Its record is
						// only marked synced, with the cloud time.
						logger.debug(String.format("The element '%s' or '%s' is a directory. Do nothing.", ci.getAbsolutePath(), dropboxSync.getPath()));
						
						// Modify database
						dropboxSync.setSynced(true);
						Date modifiedAt = ci.getModifiedAt();
						dropboxSync.setModified(modifiedAt);
						database.saveOrUpdate(dropboxSync);
						
						break;
					} else {
						// 3. Synchronize local file with cloud
						if (appDir != null) {
							// The local copy lives at appDir/PLACE_LOCAL followed by the relative
							// path, such as ".../PLACE_LOCAL/notes/a.tex".
							File fAppDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
							File fFile = new File(fAppDir.getAbsolutePath() + dropboxSync.getPath());
							FileInputStream fs = null;
							try {

								fs = new FileInputStream(fFile);																
								// The cloud item's current revision is passed on as oldRev; what
								// uploadFile does with it is up to the subclass.
								String revision = ci.getRevision();
								// The date returned by the upload is stored as the record's
								// modified time. synchronize later queues a download only when the
								// stored time is earlier than the cloud time, so keeping this date
								// stops the same file from coming straight back down.
								Date newModified = uploadFile(cloudRootFolderWithSlash + dropboxSync.getPath(), fs, fFile.length(), revision);
								dropboxSync.setSynced(true);
								dropboxSync.setModified(newModified);
								database.saveOrUpdate(dropboxSync);								
								// There is no catch-all in this branch, so any other exception
								// from uploadFile leaves processNextSync and ends the whole run in
								// synchronize's general handler.
								break;

							} catch (FileNotFoundException e) {
								logger.error(e, "Could not upload file since file does not exist");
								// When the local file has vanished, the record is removed and the
								// loop goes on through the remaining cloud items.
								database.removeById(dropboxSync.getId());
							} catch(PathNotFoundException e) {
								database.removeById(dropboxSync.getId());
							} finally {
								// The stream is closed on every path, whether the upload succeeded
								// or failed.
								if(fs != null) {
									try {
										fs.close();
									} catch (IOException e) {
										logger.error(e, "Could not close input stream");
									}
								}
							}
						}
					}
				}
			}

			// 2. Not found while searching in cloud				
			if (!found) {				
				
				// 1. IS FILE
				if (!dropboxSync.isDirectory()) {
					if (appDir != null) {
						File fAppDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
						File fFile = new File(fAppDir.getAbsolutePath() + dropboxSync.getPath());
						FileInputStream fs = null;
						try {
							
							fs = new FileInputStream(fFile);
							// A null revision is passed because the file does not exist in the
							// cloud yet.
							Date newModified = uploadFile(cloudRootFolderWithSlash + dropboxSync.getPath(), fs, fFile.length(), null);
							dropboxSync.setSynced(true);
							dropboxSync.setModified(newModified);
							database.saveOrUpdate(dropboxSync);
						
						} catch (FileNotFoundException e) {
							logger.error(e, "Could not upload file since file does not exist");
							database.removeById(dropboxSync.getId());
						} catch(PathNotFoundException e) {
							database.removeById(dropboxSync.getId());
						} catch(Exception e) {
							logger.error(e, "Could not upload file.");
						} finally {
							if(fs != null) {
								try {
									fs.close();
								} catch (IOException e) {
									logger.error(e, "Could not close input stream");
								}
							}
						}
					}
				} else {
					// A local folder that is missing in the cloud is created there. Errors from
					// createFolder are not caught here and end the run.
					Date newModified = createFolder(cloudRootFolderWithSlash + dropboxSync.getPath());
					dropboxSync.setSynced(true);
					dropboxSync.setModified(newModified);
					database.saveOrUpdate(dropboxSync);
				}
			}                        
        }

        // S3. DELETED REMOTE --> REMOVE LOCALLY
        for (int i = 0; i < syncCloudDeletedRemote.size(); i++) {
        	
        	progressDone++;        	
        	
            DropboxSync dropboxSync = syncCloudDeletedRemote.get(i);
            String path = dropboxSync.getPath();
            
			// The local copy is removed with tryDeleteDirectory, which here serves for files as
			// well as folders. The record is removed even when appDir is null.
			if (appDir != null) {
				File fAppDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
				File fFile = new File(fAppDir.getAbsolutePath() + path);
				filesystem.tryDeleteDirectory(fFile);
			}
			database.removeById(dropboxSync.getId());
        }

        // S4. MODIFIED REMOTE --> DOWNLOAD LOCALLY
        for (int i = 0; i < syncCloudNotSynced.size(); i++) {
        	
        	progressDone++;        	
        	
            DropboxSync dropboxSync = syncCloudNotSynced.get(i);

            // 1. IS DIRECTORY
            if (dropboxSync.isDirectory()) {
                // With no app directory the item is skipped and stays in syncCloudNotSynced.
                if (appDir == null) {
                    continue;
                }

                // 1. Create local directory
                File fAppDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                File fDirFileSource = new File(fAppDir.getAbsolutePath() + dropboxSync.getPath());

                if (!fDirFileSource.exists()) {
                    // mkdirs also creates any missing parent folders.
                    fDirFileSource.mkdirs();
                }

                // 2. Modify database
                List<DropboxSync> dropboxSyncs = database.getByPath(dropboxSync.getPath());
                // Existing records for the path take the cloud time. If there are none, the
                // scanned record (id -1) is saved as a new one.
                if(dropboxSyncs.size() > 0) {
                    for(int j = 0; j < dropboxSyncs.size(); j++) {
                        DropboxSync db = dropboxSyncs.get(j);
                        db.setSynced(true);
                        db.setModified(dropboxSync.getModified());
                        database.saveOrUpdate(db);
                    }
                } else {
                    dropboxSync.setSynced(true);
                    database.saveOrUpdate(dropboxSync);
                }
            } else {
                if (appDir == null) {
                    continue;
                }

                // 1. Download file
                File fAppDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                File fDirFileSource = new File(fAppDir.getAbsolutePath() + dropboxSync.getPath());

                Date newModified;
                try {
                    // The download writes to the local path, and the date it returns becomes the
                    // stored modified time.
                    newModified = downloadFile(cloudRootFolderWithSlash + dropboxSync.getPath(), fDirFileSource);
                } catch(PathNotFoundException e) {
                    // The file vanished from the cloud between the scan and the download, so its
                    // record is dropped.
                    database.removeById(dropboxSync.getId());
                    continue;
                }

                List<DropboxSync> dropboxSyncs = database.getByPath(dropboxSync.getPath());
                if(dropboxSyncs.size() > 0) {
                    for(int j = 0; j < dropboxSyncs.size(); j++) {
                        DropboxSync db = dropboxSyncs.get(j);
                        db.setSynced(true);
                        db.setModified(newModified);
                        database.saveOrUpdate(db);
                    }
                } else {
                    dropboxSync.setSynced(true);
                    dropboxSync.setModified(newModified);
                    database.saveOrUpdate(dropboxSync);
                }
            }

            // Each handled item is removed and i is reset to -1, so the loop always restarts at
            // the head of the shrinking list. Items skipped with continue stay in the list. For
            // example, with [A,B], handling A leaves [B] and the next round starts at index 0.
            syncCloudNotSynced.remove(i);
            i = -1;
        }
    }

    /**
     * update the database from the local filesystem.
     * 
     * @return true iff update was successful.
     */
    private boolean updateDatabaseFromFilesystem() {

        // Get application directory
        File appDir = AppFile.getAppDir(VerbTexApplication.getAppContext());
        // Without an app directory there is no local tree to scan, and the run reports a Database
        // error.
        if (appDir == null) {
            return false;
        }

        // Get all local nodes
        List<DropboxSync> list = new Vector<DropboxSync>();
        // Scans appDir/PLACE_LOCAL with an empty prefix, so the stored paths start with "/".
        boolean p2 = this.getFileStructureLocal(new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL).getAbsolutePath(), Constant.CHARACTER_EMPTY, list);
        if (!p2) {
            return false;
        }

        // Save new local items
        List<DropboxSync> all = this.database.getAll();
        // Compares every scanned path with every stored path, ignoring case. Paths not yet in the
        // database are saved as unsynced records.
        for (int i = 0; i < list.size(); i++) {
            DropboxSync file = list.get(i);
            boolean found = false;
            for (int ii = 0; ii < all.size(); ii++) {
                DropboxSync file2 = all.get(ii);
                if (this.areEqual(file.getPath(), file2.getPath())) {
                    found = true;
                }
            }

            if (!found) {
                this.database.saveOrUpdate(file);
            }
        }

        // Mark deleted local items
        for (int i = 0; i < all.size(); i++) {
            DropboxSync file = all.get(i);
            boolean exists = false;
            for (int ii = 0; ii < list.size(); ii++) {
                DropboxSync file2 = list.get(ii);
                if (this.areEqual(file.getPath(), file2.getPath())) {
                    exists = true;
                }
            }

            // Stored records that no longer exist on disk are flagged deletedLocally. Records
            // already flagged are not saved again.
            if (!exists && !file.isDeletedLocally()) {
                file.setDeletedLocally(true);
                this.database.saveOrUpdate(file);
            }
        }

        // The database is read again so the work lists hold the stored records, including those
        // just inserted, and not the scan copies with id -1.
        List<DropboxSync> dbs = this.database.getAll();
        for (int ii = 0; ii < dbs.size(); ii++) {
            DropboxSync db = dbs.get(ii);
            if (db.isDeletedLocally()) {
                this.syncLocalDeletedLocally.add(db);
            }

            // A record goes into at most one of the two lists, because deleted records are
            // excluded from the upload list.
            if (!db.isDeletedLocally() && !db.isSynced()) {
                this.syncLocalNotSynced.add(db);
            }
        }

        return true;
    }
    
    /**
     * Every path given to these methods is a full cloud path that starts with
     * cloudRootFolderWithSlash. Any Date they return becomes a record's stored modified time.
     * Callers treat PathNotFoundException from search, uploadFile or downloadFile as a sign that
     * the item or its parent is missing.
     */
    protected abstract Date downloadFile(String pathFile, File file) throws Exception;
    protected abstract Date uploadFile(String pathFile, InputStream inputStream, long length, String oldRev) throws Exception;
    protected abstract Date createFolder(String path) throws Exception;
    protected abstract void deleteFile(String path) throws DbxException;
    protected abstract void deleteFolder(String path) throws DbxException;
    protected abstract List<CloudItem> search(String path) throws DbxException, PathNotFoundException;
    
    /** sets the {@code AppPreferencesActivity} activity. */
    @Override
    public void setPreferenceContext(AppPreferencesActivity preferences) {
        this.preferences = preferences;
    }

    @Override
    public void setModified(String path) {
    	try {
    		// Adds a leading "/" so "notes/a.tex" matches the stored form "/notes/a.tex".
    		if(!path.startsWith("/")) {
    			path = "/" + path;
    		}
    		
    	    if(isLinked()) {
				List<DropboxSync> dropboxSyncs = database.getByPath(path);
				for(int i = 0; i < dropboxSyncs.size(); i++) {
					DropboxSync dropboxSync = dropboxSyncs.get(i);
					// Clearing synced puts the record into syncLocalNotSynced on the next run, so
					// the file is uploaded then.
					dropboxSync.setSynced(false);
					database.saveOrUpdate(dropboxSync);
				}
	        }
    	} catch(Exception ex) {
    		// Failures are logged and not passed on, so the caller's save is never interrupted.
    		logger.error(ex, "Could not set file to modified");    	
    	}
    }

    @Override
    public boolean isSyncing() {
    	return this.isSyncing;
    }

    @Override
    public void synchronize() {
    	
    	// The shared last error is cleared at the start of each run.
    	Global.lastCloudSyncerError = null; // reset
		
        if(!isLinked()) {
            // nothing to do
        	logger.debug("Cloud service is not linked. Do nothing.");
            return;
        }
        
        logger.info("Synchronize with cloud");
        this.isRunning = true;

        // initialize
        this.syncLocalDeletedLocally = new Vector<DropboxSync>();
        this.syncLocalNotSynced = new Vector<DropboxSync>();
        this.syncCloudDeletedRemote = new Vector<DropboxSync>();
        this.syncCloudNotSynced = new Vector<DropboxSync>();

        // assure that database has no duplicates
        assureDatabaseIntegrity();

        // 1. Update Database from filesystem --> Initialize <Not Synced Local> and <Deleted Local>
        if (updateDatabaseFromFilesystem() == false) {
            handleError(new CloudSyncerError(CloudSyncerError.Type.Database, "Could not update database"));
            return;
        }        
        
        try {
            // 2. Create all root folders in cloud
	        StringBuilder stringBuilder = new StringBuilder();
	        // Creates each missing folder along the cloud root path. With the separator "/",
	        // "/VerbTeX" splits into ["", "VerbTeX"]. The loop then runs once: the builder is "/",
	        // it searches "/" for an item named "/VerbTeX", and if none is found it creates "/" +
	        // "VerbTeX" = "/VerbTeX". A deeper root such as "/a/b" would check "a" under "/" and
	        // then "b" under "/a".
	        stringBuilder.append(Constant.CHARACTER_SEPARATOR);
	        String[] folders = this.cloudRootFolderWithSlash.split(Constant.CHARACTER_SEPARATOR);
	        for(int i = 0; i < folders.length - 1; i++) {
	        	if(stringBuilder.toString().endsWith(Constant.CHARACTER_SEPARATOR)) {
	        		stringBuilder.append(folders[i]);
	        	} else {
	        		stringBuilder.append(Constant.CHARACTER_SEPARATOR).append(folders[i]);
	        	}
	        	
	        	// Get all items of current folder	    	    		
	        	List<CloudItem> items = search(stringBuilder.toString());			    
			    
	        	// Check whether folder already exists in current folder
				boolean found = false;
				for(CloudItem item : items) {
					// Item names are compared with a leading separator, the same form that
					// getFileStructureCloud strips.
					if(areEqual(item.getName(), Constant.CHARACTER_SEPARATOR + folders[i + 1])) {
						found = true;
						break;
					}
				}
				
				// Create folder
				if(!found) {
					String pathThisNew = null;					
					
					if(!stringBuilder.toString().endsWith(Constant.CHARACTER_SEPARATOR)) {						
						pathThisNew = stringBuilder.toString() + Constant.CHARACTER_SEPARATOR + folders[i + 1];
					} else {
						pathThisNew = stringBuilder.toString() + folders[i + 1];
					}
					
					createFolder(pathThisNew);
				}
	        }
        
            // 3. Get all nodes from cloud and initialize <Not Synced Remote>
        	List<DropboxSync> list = new Vector<DropboxSync>();
        	// Lists the whole cloud tree under the root as relative-path records.
        	boolean p2 = getFileStructureCloud(this.cloudRootFolderWithSlash, list);
            if (!p2) {
            	handleError(new CloudSyncerError(CloudSyncerError.Type.CloudStructure, "Could not get cloud structure"));
            	return;
            }
            for (DropboxSync dropboxSync : list) {
            	List<DropboxSync> dropboxSyncs = database.getByPath(dropboxSync.getPath());
                // A cloud item with no record has never been synced here, so it is queued for
                // download.
                if (dropboxSyncs.size() == 0) {
                	
                	// if not existing in local database, then add
                    this.syncCloudNotSynced.add(dropboxSync);
                    
                } else if(dropboxSyncs.size() == 1) {
                	
                	// if modified in dropbox, then notify
                	DropboxSync dropboxSync2 = dropboxSyncs.get(0);
                    // Only records that are synced and older than the cloud copy are queued. An
                    // unsynced record means a pending local change, which S2 uploads before S4
                    // would download anything.
                    if (dropboxSync2.isSynced() == true
                            && dropboxSync2.getModified() != null && dropboxSync.getModified() != null
                            && dropboxSync2.getModified().compareTo(dropboxSync.getModified()) < 0) {
                        this.syncCloudNotSynced.add(dropboxSync);
                    }
                } else {
                	
                	// If more than one then remove all other entries
                	logger.error("Warning: There exists more than one path: " + dropboxSync.getPath());                	
                	// Extra records for the same path are removed and the first is kept, as in
                	// assureDatabaseIntegrity.
                	for(int ii = 1; ii < dropboxSyncs.size(); ii++) {
                		DropboxSync dropboxSync2 = dropboxSyncs.get(ii);
                		logger.warn("Remove path: " + dropboxSync2.getPath());
                		database.removeById(dropboxSync2.getId());                		
                	}
                	
                	// if modified in dropbox, then notify
                	DropboxSync dropboxSync2 = dropboxSyncs.get(0);
                    if (dropboxSync2.isSynced() == true
                            && dropboxSync2.getModified() != null && dropboxSync.getModified() != null
                            && dropboxSync2.getModified().compareTo(dropboxSync.getModified()) < 0) {
                        this.syncCloudNotSynced.add(dropboxSync);
                    }
                }
            }

            // 4. Compare remote with last sync data and initialize <deleted remote>.
            List<DropboxSync> all = this.database.getAll();
            // Synced records missing from the cloud scan were deleted remotely. Unsynced ones are
            // new local items waiting for upload and are left alone.
            for (int i = 0; i < all.size(); i++) {
            	DropboxSync file = all.get(i);
                boolean exists = false;
                for (int ii = 0; ii < list.size(); ii++) {
                	DropboxSync file2 = list.get(ii);
                    if (this.areEqual(file2.getPath(), file.getPath())) {
                        exists = true;
                    }
                }

                if (!exists && file.isSynced()) {
                    this.syncCloudDeletedRemote.add(file);
                }
            }

            // 5. Synchronize
            processNextSync();
        } catch(InvalidAccessTokenException e) {
        	logger.error(e, "Access token expired");
			handleError(new CloudSyncerError(CloudSyncerError.Type.InvalidAccessToken, e.getMessage()));
        	return;
        } catch(Exception e) {
        	logger.error(e, "Something went wrong while synchronizing");
			handleError(new CloudSyncerError(CloudSyncerError.Type.General, e.getMessage()));
        	return;
        }

        // Everything done successfully
        logger.info("Successfully synchronized with cloud");
        // Both flags are reset only here, after a run with no error.
        this.isRunning = false;
        this.isSyncing = false;
    }
    
	@Override
	public boolean isRunning() {
		return this.isRunning;
	}

	@Override
	public SyncerProgress getProgress() {
		// Returns a snapshot of the counters. Before the first processNextSync both values are 0.
		SyncerProgress progress = new SyncerProgress();
		progress.total = progressTotal;
		progress.done = progressDone;
		return progress;
	}

	public Context getContext() {		
		return context;
	}
	
}
