/*
 * Runs the cloud sync operations against the Dropbox API v2 through one static DbxClientV2 shared
 * by a lazily created singleton. startAuthentication opens the PKCE OAuth flow. A later
 * authenticate call picks up the resulting credential, stores it as a serialized string under the
 * "credential" preference and builds the client from it; unlink removes both. The listing, upload,
 * download, create and delete methods all call through the static client, so authenticate or
 * handleError must have built it before they run. Remote entries come back as CloudItem lists, and
 * writes return modification dates.
 */
package dorberix.verbtex.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.service.domain.CloudItem;

public class DropboxV2Syncer extends CloudSyncer {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile DropboxV2Syncer synchronizer = null;

    // Client identifier sent to Dropbox with each request.
    private final String DB_CONFIG_ID = "sync.example/1.0";

    /**
     * Static and shared by every caller. It stays null until initDbx or handleError parses a
     * stored credential, and unlink sets it back to null.
     */
    private static DbxClientV2 sDbxClient;

    private DropboxV2Syncer(Context context) {
        super(context);
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static DropboxV2Syncer getInstance(Context context) {
        if (synchronizer == null) {
            synchronized (DropboxV2Syncer.class) {
                if (synchronizer == null) {
                    synchronizer = new DropboxV2Syncer(context);
                }
            }
        }

        return synchronizer;
    }

    /**
     * Picks the later of the two timestamps, and the server date wins a tie; for example client
     * 10:05 and server 10:00 gives 10:05.
     */
    private Date getModified(FileMetadata metadata)
    {
        // Use the later of the client and the server modification date.
        if (metadata.getClientModified().getTime() > metadata.getServerModified().getTime())
        {
            return metadata.getClientModified();
        }

        return metadata.getServerModified();
    }

    /**
     * Builds a new request config on each call, identified by DB_CONFIG_ID and using OkHttp as the
     * HTTP transport.
     */
    private DbxRequestConfig getRequestConfig() {
        return DbxRequestConfig.newBuilder(DB_CONFIG_ID)
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
    }

    /**
     * Appends one CloudItem per entry of a single listing page to cloudItems, so search can call
     * it once per page and gather everything in one list.
     */
    private void handleListFolder(ListFolderResult result, String path, List<CloudItem> cloudItems)
    {
        for (Metadata metadata : result.getEntries()) {
            String name = metadata.getName();
            boolean isFolder = metadata instanceof FolderMetadata;

            Date modified = null;
            String rev = null;

            // Only file entries carry a date and revision; folders and any other entry type keep
            // null for both.
            if (metadata instanceof FileMetadata)
            {
                FileMetadata fileMetadata = (FileMetadata)metadata;

                modified = getModified(fileMetadata);
                rev = ((FileMetadata)metadata).getRev();
            }

            CloudItem cloudItem = new CloudItem();
            String fullPath;

            // Avoids a doubled separator when the parent is the separator itself. search passes an
            // empty string for the root, so root entries take the else branch and become separator
            // plus name; for example "" and "a.tex" give "/a.tex" when the separator is a slash.
            if (path.equals(Constant.CHARACTER_SEPARATOR))
            {
                fullPath = path + name;
            } else {
                // Add slash.
                fullPath = path + Constant.CHARACTER_SEPARATOR + name;
            }

            cloudItem.setAbsolutePath(fullPath);
            // The name is stored with a leading separator, not bare.
            cloudItem.setName(Constant.CHARACTER_SEPARATOR + name);
            cloudItem.setDirectory(isFolder);
            cloudItem.setModifiedAt(modified);
            cloudItem.setRevision(rev);

            cloudItems.add(cloudItem);
        }
    }

    /**
     * Only checks that a credential string is stored; it is not parsed or validated here.
     */
    private boolean hasToken() {
        if (context == null) {
            return false;
        }

        String credential = PreferenceManager.getDefaultSharedPreferences(context).getString("credential", null);

        return credential != null;
    }

    /**
     * Builds the client at most once: when a client already exists, a newer stored credential is
     * not applied. A credential that fails to parse is logged and leaves the client unset.
     */
    private void initDbx()
    {
        String credential = PreferenceManager.getDefaultSharedPreferences(context).getString("credential", null);

        if (sDbxClient != null)
        {
            logger.info("[initDbx] Client already set");
        } else {
            try
            {
                logger.info("[initDbx] Update credential");
                DbxCredential dbxCredential = DbxCredential.Reader.readFully(credential);
                sDbxClient = new DbxClientV2(getRequestConfig(), dbxCredential);
            } catch (Exception ex)
            {
                logger.error(ex, "[initDbx] Something went wrong parsing credential");
            }
        }
    }

    @Override
    public boolean authenticate()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the credential from the most recently completed OAuth flow started by
        // startAuthentication, or null when there is none.
        DbxCredential credential = Auth.getDbxCredential();

        if (credential != null)
        {
            logger.info("[authenticate] Store credential");
            prefs.edit().putString("credential", DbxCredential.Writer.writeToString(credential)).apply();
        }

        // Even if above is null, the client is initialized from the stored credential (if any).
        initDbx();

        // Reports true whether or not a client could be built.
        return true;
    }

    /**
     * Throws on an empty path or one without a leading separator. On success it returns null
     * rather than a modification date.
     */
    @Override
    protected Date createFolder(String pathToCreate) throws Exception {
        if (pathToCreate == null || pathToCreate.length() == 0)
        {
            logger.warn("[createFolder] The folder to create is not set. Do nothing");
            throw new Exception("[createFolder] The folder to create is not set. Do nothing");
        }

        if (!pathToCreate.startsWith(Constant.CHARACTER_SEPARATOR))
        {
            logger.warn("[createFolder] The folder " + pathToCreate + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
            throw new Exception("[createFolder] The folder " + pathToCreate + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
        }

        sDbxClient.files().createFolderV2(pathToCreate);

        return null;
    }

    /**
     * An empty path is skipped silently, unlike createFolder, which throws.
     */
    @Override
    protected void deleteFile(String pathToDelete) throws DbxException {
        if (pathToDelete == null || pathToDelete.length() == 0)
        {
            logger.warn("[deleteFile] The file to delete is not set. Do nothing");
            return;
        }

        sDbxClient.files().delete(pathToDelete);
    }

    /**
     * Same call as deleteFile, since the Dropbox delete endpoint removes folders as well as files.
     */
    @Override
    protected void deleteFolder(String pathToDelete) throws DbxException {
        if (pathToDelete == null || pathToDelete.length() == 0)
        {
            logger.warn("[deleteFolder] The folder to delete is not set. Do nothing");
            return;
        }

        sDbxClient.files().delete(pathToDelete);
    }

    /**
     * Streams the remote file into the local file, then makes a second request for its metadata to
     * return the modification date; the cast assumes the path names a file. The finally block
     * closes the stream on success and failure alike.
     */
    @Override
    protected Date downloadFile(String pathToDownload, File file) throws Exception {
        FileOutputStream out = null;

        if (pathToDownload == null || pathToDownload.length() == 0 || file == null)
        {
            logger.warn("[downloadFile] The file to download is not set. Do nothing.");
            throw new Exception("[downloadFile] The file to download is not set. Do nothing.");
        }

        try {
            out = new FileOutputStream(file);
            sDbxClient.files().download(pathToDownload).download(out);

            Metadata metadata = sDbxClient.files().getMetadata(pathToDownload);

            return getModified((FileMetadata)metadata);
        }
        finally {
            if (out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Clears the running and syncing flags and records the error in Global before any recovery. On
     * an invalid access token it rebuilds the client from the stored credential and replaces any
     * existing client, unlike initDbx, which keeps it.
     */
    @Override
    protected void handleError(CloudSyncerError cloudSyncerError)
    {
        isRunning = false;
        isSyncing = false;

        Global.lastCloudSyncerError = cloudSyncerError;

        // Maybe credential needs updating. No action required from user.
        if (cloudSyncerError.getType() == CloudSyncerError.Type.InvalidAccessToken)
        {
            String credential = PreferenceManager.getDefaultSharedPreferences(context).getString("credential", null);

            try
            {
                logger.info("[handleError] Update credential");
                DbxCredential dbxCredential = DbxCredential.Reader.readFully(credential);
                sDbxClient = new DbxClientV2(getRequestConfig(), dbxCredential);
            } catch (Exception ex)
            {
                logger.error(ex, "[handleError] Something went wrong parsing credential");
            }
        }
    }

    @Override
    public boolean isLinked()
    {
        return hasToken();
    }

    /**
     * Lists one folder level and follows the cursor until Dropbox reports no more pages. A folder
     * that cannot be listed yields an empty list; other Dropbox errors propagate to the caller.
     */
    @Override
    protected List<CloudItem> search(String absolutePath) throws DbxException {
        ListFolderResult result = null;

        List<CloudItem> cloudItems = new ArrayList<>();
        String path = absolutePath;

        // Dropbox addresses the root folder with an empty path.
        if (path.equals("/")) {
            path = "";
        }

        try {
            result = sDbxClient.files().listFolder(path);
        }
        catch (ListFolderErrorException ex)
        {
            // Could not find the folder the file was in. Assume it has been deleted.
            logger.warn("Can't read folder " + path + ". Assume is was deleted. Do nothing.");

            return cloudItems;
        }

        // Each page is appended before getHasMore is checked, so the last page is never dropped.
        while (true) {
            handleListFolder(result, path, cloudItems);

            if (!result.getHasMore()) {
                break;
            }

            result = sDbxClient.files().listFolderContinue(result.getCursor());
        }

        return cloudItems;
    }

    /**
     * An empty preference leaves cloudRootFolder and cloudRootFolderWithSlash at their previous
     * values. A set value is trimmed, and its slash-prefixed form is the separator followed by the
     * trimmed value.
     */
    @Override
    public void setRootFolderLocation() {
        final String prefDropboxLocation = "prefDropboxLocation";
        String rootFolder = PreferenceManager.getDefaultSharedPreferences(context).getString(prefDropboxLocation, Constant.CHARACTER_EMPTY);

        if (rootFolder != null) {
            if (!rootFolder.equals(Constant.CHARACTER_EMPTY)) {
                // Make sure no trailing slash.
                cloudRootFolder = StringUtility.trimSlash(rootFolder);
                cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder;
            }
        }
    }

    /**
     * Opens the OAuth PKCE flow with the listed scopes and returns at once; authenticate collects
     * the credential later.
     */
    @Override
    public void startAuthentication(String account)
    {
        DbxRequestConfig config = getRequestConfig();
        String[] scopes = {"account_info.read", "files.metadata.write", "files.metadata.read", "files.content.write", "files.content.read",
                "sharing.write", "sharing.read", "file_requests.write", "file_requests.read", "contacts.write"};

        Auth.startOAuth2PKCE(context, "YOUR_DROPBOX_APP_KEY", config, Arrays.asList(scopes));
    }

    /**
     * Clearing both the client and the stored credential makes isLinked return false and forces a
     * new OAuth flow.
     */
    @Override
    public void unlink() {
        sDbxClient = null;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("credential");
        editor.apply();
    }

    /**
     * Overwrites whatever exists at the path and returns the later of the two dates in the upload
     * result. A missing path or stream throws before any request is made.
     */
    @Override
    protected Date uploadFile(String pathToUpload, InputStream inputStream, long size, String rev) throws Exception {
        if (pathToUpload == null || pathToUpload.length() == 0 || inputStream == null)
        {
            logger.warn("[uploadFile] The file to upload is not set. Do nothing.");
            throw new Exception("[uploadFile] The file to upload is not set. Do nothing.");
        }

        FileMetadata metadata = sDbxClient.files().uploadBuilder(pathToUpload)
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream);

        return getModified(metadata);
    }
}
