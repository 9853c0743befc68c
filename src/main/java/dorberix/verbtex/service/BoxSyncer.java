/*
 * Carries out the cloud syncer operations against Box, which addresses items by id while callers
 * use separator-joined paths. nameToIdMapping translates between them: synchronize() rebuilds it
 * with only the root, search() adds each child it lists, and createFolder and uploadFile add what
 * they create. Every other operation looks up its path or parent there, so a folder must be listed
 * or created in the current run before its contents can be deleted, downloaded or uploaded. The
 * connection is built lazily from tokens kept by BoxUtility and refreshed when the SDK says it is
 * due. The refreshed pair is then stored again.
 */
package dorberix.verbtex.service;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.preference.PreferenceManager;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorberix.verbtex.R;
import dorberix.verbtex.common.exception.PathNotFoundException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.service.domain.CloudItem;

public class BoxSyncer extends CloudSyncer {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Used both for the connection and for the authorization URL, so both name the same Box app.
     */
    private static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";

    private static final String BOX_CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

    /**
     * Path-to-id table; null until synchronize() first runs, so every method that reads it needs a
     * run to have started.
     */
    private Map<String, String> nameToIdMapping = null;

    private BoxAPIConnection api = null;

    private static volatile BoxSyncer synchronizer = null;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private BoxSyncer(Context context) {
       super(context);
    }

    private BoxAPIConnection getApi() {
        // Built only once; missing tokens throw IllegalStateException rather than returning null,
        // so callers of getApi must be ready for it.
        if (api == null) {
            BoxTokens tokens = BoxUtility.getTokens(context);
            if (tokens == null || tokens.getAccessToken() == null || tokens.getRefreshToken() == null) {
                logger.warn("[getApi] Tokens not set.");
                throw new IllegalStateException("[getApi] Tokens not set.");
            } else {
                api = new BoxAPIConnection(BOX_CLIENT_ID, BOX_CLIENT_SECRET, tokens.getAccessToken(), tokens.getRefreshToken());
            }
        }

        // Checked on every call, so a cached connection is refreshed before it is handed out.
        if (api.needsRefresh()) {
            api = refreshTokens();
        }

        return api;
    }

    /**
     * Double-checked locking on a volatile field; the context of the first call is kept and later
     * contexts are ignored.
     */
    public static BoxSyncer getInstance(Context context) {
        if (synchronizer == null) {
            synchronized (BoxSyncer.class) {
                if (synchronizer == null) {
                    synchronizer = new BoxSyncer(context);
                }
            }
        }

        return synchronizer;
    }

    private BoxAPIConnection refreshTokens() {
        try {
            logger.warn("[refreshTokens]");
            // The new pair is written back through BoxUtility; any failure is only logged and the
            // same connection is returned.
            api.refresh();
            BoxTokens refreshedTokens = new BoxTokens(api.getAccessToken(), api.getRefreshToken());
            BoxUtility.setTokens(refreshedTokens, context);
        } catch (Exception e) {
            logger.error(e, "[refreshTokens] Could not set tokens.");
        }

        return api;
    }

    @Override
    public boolean authenticate() {
        return false;
    }

    @Override
    protected Date createFolder(String folder) throws Exception {
        // validate the folder to create
        if (folder == null || folder.isEmpty()) {
            logger.warn("[createFolder] The folder to create is not set. Do nothing");
            throw new Exception("[createFolder] The folder to create is not set. Do nothing");
        }
        if (!folder.startsWith(Constant.CHARACTER_SEPARATOR)) {
            logger.warn("[createFolder] The folder " + folder + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
            throw new Exception("[createFolder] The folder " + folder + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
        }
        // Creating a path already in the table is refused with an exception, so callers must check
        // first.
        if (this.nameToIdMapping.containsKey(folder)) {
            logger.warn("[createFolder] A folder " + folder + " already exists. Do nothing");
            throw new Exception("[createFolder] A folder " + folder + " already exists. Do nothing");
        }

        // get last folder name and parent path
        int startIndex = folder.indexOf(Constant.CHARACTER_SEPARATOR);
        String parentFolder = null;
        String newFolderName = null;
        while (startIndex != -1) {
            newFolderName = folder.substring(startIndex + 1);
            parentFolder = folder.substring(0, startIndex + 1);
            startIndex = folder.indexOf(Constant.CHARACTER_SEPARATOR, startIndex + 1);
        }
        // A parent that is only the root separator is left as is, so "/a" gets parent "/" and
        // resolves to the root id.
        if (parentFolder != null && parentFolder.length() > 1 && parentFolder.endsWith(Constant.CHARACTER_SEPARATOR)) {
            parentFolder = parentFolder.substring(0, parentFolder.lastIndexOf(Constant.CHARACTER_SEPARATOR));
        }

        String parentId = null;
        if (!this.nameToIdMapping.containsKey(parentFolder)) {
            logger.warn("[createFolder] The mapping for the folder " + parentFolder + " does not exist in mapping table");
            throw new Exception("[createFolder] The mapping for the folder " + parentFolder + " does not exist in mapping table");
        }
        parentId = this.nameToIdMapping.get(parentFolder);

        // create folder
        BoxAPIConnection api = getApi();
        BoxFolder parentFolderToCreateNewFolderIn = new BoxFolder(api, parentId);
        BoxFolder.Info childFolderInfo = parentFolderToCreateNewFolderIn.createFolder(newFolderName);
        // The new id is recorded under the path the caller passed, without a doubled separator at
        // the root.
        if (parentFolder != null && parentFolder.length() > 1)
            this.nameToIdMapping.put(parentFolder + Constant.CHARACTER_SEPARATOR + newFolderName, childFolderInfo.getID());
        else
            this.nameToIdMapping.put(Constant.CHARACTER_SEPARATOR + newFolderName, childFolderInfo.getID());

        return childFolderInfo.getModifiedAt();
    }

    @Override
    protected void deleteFile(String file)  {
        // validate the file to delete
        if (file == null || file.isEmpty()) {
            logger.warn("[deleteFile] The file to delete is not set. Do nothing");
            return;
        }
        // Unmapped paths are skipped silently here, while createFolder and downloadFile throw for
        // them.
        if (!this.nameToIdMapping.containsKey(file)) {
            logger.warn("[deleteFile] The base path " + file + " has no mapping. Get it by searching its parent path. Do nothing");
            return;
        }

        BoxAPIConnection api = getApi();
        BoxFile fileToDelete = new BoxFile(api, this.nameToIdMapping.get(file));
        fileToDelete.delete();
    }

    @Override
    protected void deleteFolder(String folder) {
        // validate the folder to delete
        if (folder == null || folder.isEmpty()) {
            logger.warn("[deleteFolder] The folder to delete is not set. Do nothing");
            return;
        }
        if (!this.nameToIdMapping.containsKey(folder)) {
            logger.warn("[deleteFolder] The base path " + folder + " has no mapping. Get it by searching its parent path. Do nothing");
            return;
        }

        BoxAPIConnection api = getApi();
        BoxFolder folderToDelete = new BoxFolder(api, this.nameToIdMapping.get(folder));
        // true deletes the folder with all its contents; without it Box refuses to delete a folder
        // that is not empty.
        folderToDelete.delete(true);
    }

    @Override
    protected Date downloadFile(String filepath, File destinationPath) throws Exception {
        // validate the file to download
        if (filepath == null || filepath.isEmpty() || destinationPath == null) {
            logger.warn("[downloadFile] The file to download is not set. Do nothing.");
            throw new Exception("[downloadFile] The file to download is not set. Do nothing.");
        }
        // An unmapped path throws PathNotFoundException, which callers can tell apart from the
        // plain Exception thrown for missing arguments.
        if (!this.nameToIdMapping.containsKey(filepath)) {
            logger.warn("[downloadFile] The file " + filepath + " has no mapping. Do nothing.");
            throw new PathNotFoundException("[downloadFile] The file " + filepath + " has no mapping. Do nothing.");
        }
        // try-with-resources closes the stream whether or not the download succeeds; the
        // destination is opened for writing before any data arrives.
        try (FileOutputStream fos = new FileOutputStream(destinationPath)) {
            BoxFile file = new BoxFile(getApi(), this.nameToIdMapping.get(filepath));
            file.download(fos);

            // get updated at
            BoxFile.Info fileInfo = file.getInfo("modified_at");
            return fileInfo.getModifiedAt();
        }
    }

    @Override
    protected void handleError(CloudSyncerError lastCloudSyncerError) {
        // Clears the running flags and publishes the error through Global for other code to read.
        isRunning = false;
        isSyncing = false;
        Global.lastCloudSyncerError = lastCloudSyncerError;
    }

    @Override
    public boolean isLinked() {
        // Linked means both tokens are stored and readable; an encrypted pair that cannot be
        // decrypted reads as null and so counts as unlinked.
        BoxTokens tokens = BoxUtility.getTokens(this.context);
        return tokens != null && tokens.getAccessToken() != null && tokens.getRefreshToken() != null;
    }

    @Override
    protected List<CloudItem> search(String folderPath) throws PathNotFoundException {
        List<CloudItem> cloudItems = new ArrayList<>();
        if (!this.nameToIdMapping.containsKey(folderPath)) {
            throw new PathNotFoundException("[search] The base path " + folderPath + " has no mapping. Do nothing.");
        }
        BoxAPIConnection api = getApi();
        BoxFolder rootFolder = new BoxFolder(api, this.nameToIdMapping.get(folderPath));

        // Only name and modified_at are requested for each child, enough for the item built below.
        for (BoxItem.Info itemInfo : rootFolder.getChildren("name", "modified_at")) {
            String id = itemInfo.getID();
            String name = "";
            boolean isFolder = false;
            Date modifiedAt = null;
            if (itemInfo instanceof BoxFolder.Info) {
                modifiedAt = itemInfo.getModifiedAt();
                BoxFolder.Info folderInfo = (BoxFolder.Info) itemInfo;
                isFolder = true;
                name = folderInfo.getName();
            } else {
                isFolder = false;
                modifiedAt = itemInfo.getModifiedAt();
                name = itemInfo.getName();
            }

            CloudItem cloudItem = new CloudItem();
            // At the root the separator is already the prefix, so "/" and "proj" give "/proj",
            // while "/proj" and "main.tex" give "/proj/main.tex"; the same key goes into the table
            // so later calls can resolve the child.
            if (folderPath.equals(Constant.CHARACTER_SEPARATOR)) {
                cloudItem.setAbsolutePath(folderPath + name);
                this.nameToIdMapping.put(folderPath + name, id);
            } else {
                cloudItem.setAbsolutePath(folderPath + Constant.CHARACTER_SEPARATOR + name);
                this.nameToIdMapping.put(folderPath + Constant.CHARACTER_SEPARATOR + name, id);
            }
            // The name keeps a leading separator, unlike the last segment of the absolute path.
            cloudItem.setName(Constant.CHARACTER_SEPARATOR + name);
            cloudItem.setDirectory(isFolder);
            cloudItem.setModifiedAt(modifiedAt);
            cloudItems.add(cloudItem);
        }

        return cloudItems;
    }

    @Override
    public void setRootFolderLocation() {
        // get local root folder
        String strLocation = PreferenceManager.getDefaultSharedPreferences(this.context).getString("prefBoxLocation", Constant.CHARACTER_EMPTY);

        // A missing or empty preference leaves the earlier root folder values unchanged.
        if (strLocation == null || strLocation.equals(Constant.CHARACTER_EMPTY)) {
            return;
        }

        // Both the trimmed form and a separator-prefixed form are kept for the base class.
        this.cloudRootFolder = StringUtility.trimSlash(strLocation);
        this.cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + this.cloudRootFolder;
    }

    @Override
    public void startAuthentication(String state) {
        try {
            // root_readwrite asks for read and write access to the whole Box account.
            List<String> scopes = Collections.singletonList("root_readwrite");
            // The redirect URI comes from the box_scheme and box_host string resources, and state
            // is carried through so the callback can be matched to this request.
            URL authorizationUrl = BoxAPIConnection.getAuthorizationURL(BOX_CLIENT_ID, URI.create(context.getString(R.string.box_scheme) + "://" + context.getString(R.string.box_host)), state, scopes);

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .build();
            // Opens the consent page in a Custom Tab; the result arrives later at the redirect
            // URI, not here.
            customTabsIntent.launchUrl(this.context, Uri.parse(authorizationUrl.toString()));
        } catch (Exception e) {
            // Failures are only logged, so callers see no error.
            logger.error("[startAuthentication] Could not start auth for box.");
        }
    }

    @Override
    public void synchronize() {
        // A fresh table each run, seeded with the root separator mapped to "0", the id Box gives
        // an account's root folder, so ids from an earlier run are never reused.
        this.nameToIdMapping = new HashMap<>();
        this.nameToIdMapping.put(Constant.CHARACTER_SEPARATOR, "0");

        // start sync
        super.synchronize();
    }

    @Override
    public void unlink() {
        BoxUtility.resetTokens(this.context);
        // Clears both the stored tokens and the linked preference.
        preferences.unlinkFromBox();
    }

    @Override
    protected Date uploadFile(String filePath, InputStream inputStream, long fileSize, String lastRevision) throws Exception {
        // validate the file to upload
        if (filePath == null || filePath.isEmpty() || inputStream == null) {
            logger.warn("[uploadFile] The file to upload is not set. Do nothing.");
            throw new Exception("[uploadFile] The file to upload is not set. Do nothing.");
        }
        File fileToUpload = new File(filePath);
        // java.io.File splits the path, so the parent key matches table keys only when they use
        // the same separator as File.
        if (!this.nameToIdMapping.containsKey(fileToUpload.getParent())) {
            logger.warn("[uploadFile] The base path of the parent " + fileToUpload.getParent() + " has no mapping. Do nothing.");
            throw new PathNotFoundException("[uploadFile] The base path of the parent " + fileToUpload.getParent() + " has no mapping. Do nothing.");
        }

        BoxAPIConnection api = getApi();
        BoxItem.Info  newFileInfo;
        // A mapped path uploads a new version of the existing file and keeps its id; otherwise the
        // file is created in the parent folder and its new id recorded.
        if (this.nameToIdMapping.containsKey(filePath)) {
            BoxFile boxFile = new BoxFile(api, this.nameToIdMapping.get(filePath));
            newFileInfo = boxFile.uploadNewVersion(inputStream);
        } else {
            BoxFolder folder = new BoxFolder(api, this.nameToIdMapping.get(fileToUpload.getParent()));
            newFileInfo = folder.uploadFile(inputStream, fileToUpload.getName());
            this.nameToIdMapping.put(filePath, newFileInfo.getID());
        }

        return newFileInfo.getModifiedAt();
    }

}
