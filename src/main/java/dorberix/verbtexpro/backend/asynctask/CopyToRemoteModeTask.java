/*
 * Uploads a local project folder to the server as a zip in the background, behind a non-cancelable
 * progress dialog. doInBackground rejects folders that have subfolders and logs in with the given
 * data. It then zips the folder to a sibling file and sends it as a multipart request that carries
 * the login cookie; the finally block removes the zip on every path. onPostExecute closes the
 * dialog and reports the status to the activity through its handler interface.
 */
package dorberix.verbtexpro.backend.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.model.LoginData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Zipper;
import dorberix.verbtexpro.frontend.ICopyToRemoteModeHandler;
import dorberix.verbtexpro.frontend.local.LocalProjectListActivity;
import dorberix.verbtexpro.synctask.HttpMultipartClient;

public class CopyToRemoteModeTask extends AsyncTask<Void, Void, StatusResult> {

    private static final String TAG = "CopyToRemoteModeTask";

    private ProgressDialog dialog = null;

    private WeakReference<LocalProjectListActivity> contextWeak = null;
    private ICopyToRemoteModeHandler handler = null;
    private String message = null;
    private File folderToUpload = null;
    private LoginData loginData = null;
    private Zipper zipper = new Zipper();

    protected IRemote remote = null;

    public CopyToRemoteModeTask(final LocalProjectListActivity context, final String message, final LoginData loginData, final File folderToUpload) {
        this.contextWeak = new WeakReference<LocalProjectListActivity>(context);
        this.handler = context;
        this.message = message;
        this.loginData = loginData;
        this.folderToUpload = folderToUpload;
        this.remote = Remote.getInstance(context);
    }

    /**
     * Check if a project folder to upload includes any other subfolder
     */
    private boolean existsSubfolder(final File folder) {
        // Null or a plain file counts as having no subfolder; only direct children are inspected,
        // so a single child directory is enough to return true.
        if (folder == null || folder.isFile()) {
            return false;
        }

        for (File child : folder.listFiles()) {
            if (child.isDirectory()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Asynchron request to the external server
     */
    @Override
    protected StatusResult doInBackground(final Void... args) {
        // Opens the dialog through onProgressUpdate before any work starts.
        publishProgress();

        File zipFile = null;

        try {
            // Check if project folder contains other folders and return error if subfolders were found
            if (existsSubfolder(folderToUpload)) {
                StatusResult result = new StatusResult();
                result.status = Constant.STATUS_LOCAL_COPY_TO_REMOTE_SUBFOLDER_EXISTS;
                return result;
            }

            // Get context
            LocalProjectListActivity context = contextWeak.get();
            // A cleared activity is reported as STATUS_NO_INTERNET_CONNECTION, because the upload
            // client below needs the context.
            if (context == null) {
                StatusResult result = new StatusResult();
                result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                return result;
            }

            // Login
            StatusResult result = remote.login(loginData);
            // A non-OK login result is returned to the handler unchanged; remote.getCookie() is
            // read only after this succeeds.
            if (!result.status.equals(Constant.STATUS_OK)) {
                return result;
            }

            // Compress file
            zipFile = new File(folderToUpload.getParent() + File.separator + folderToUpload.getName() + Constant.SUFFIX_ZIP);
            // The zip sits beside the folder, not inside it: /sdcard/projects/thesis becomes
            // /sdcard/projects/thesis plus Constant.SUFFIX_ZIP.
            zipper.createZipFile(folderToUpload, zipFile);

            // Upload zip file
            HttpMultipartClient httpclient = new HttpMultipartClient(Constant.SERVER_HOST, Constant.SERVER_ACTION + Constant.SERVER_CMD_IMPORTPROJECT, Constant.SERVER_PORT, remote.getCookie(), context);
            FileInputStream fis = new FileInputStream(zipFile);

            // fis.available() serves as the file length; the server's reply from send() becomes
            // the task result.
            httpclient.addFile(zipFile.getName(), fis, fis.available());
            return httpclient.send();
        }
        catch (Exception ex) {
            // Every exception, including zip and file errors, is reported as
            // STATUS_NO_INTERNET_CONNECTION.
            Log.e(TAG, String.format("Could not upload file: %s", ex.getMessage()));

            StatusResult result = new StatusResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;

            return result;
        }
        finally {
            // Remove local zip-file
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(final StatusResult result) {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex) {
                Log.e(TAG, "Could not close dialog", ex);
            }
        }

        // Invoked even when no dialog was shown because the activity had gone.
        handler.handleCopyToRemoteMode(result);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        if (dialog != null) {
            dialog.dismiss();
        }

        LocalProjectListActivity context = contextWeak.get();

        // Without a live activity no dialog is built, but the background work still runs.
        if (context == null) {
            return;
        }

        this.dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

}
