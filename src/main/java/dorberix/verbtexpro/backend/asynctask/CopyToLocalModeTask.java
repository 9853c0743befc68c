/*
 * Downloads a zip of a remote project that the server builds, then unpacks it into a new local
 * folder in the background while a non-cancelable progress dialog is shown. doInBackground first
 * calls publishProgress, so onProgressUpdate opens the dialog on the UI thread. It then checks the
 * target folder, asks the server to build the zip, downloads it beside the folder, extracts each
 * entry and deletes the zip. The resulting status goes to onPostExecute, which closes the dialog
 * and passes the status to the activity through its handler interface.
 */
package dorberix.verbtexpro.backend.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.model.GenerateZipData;
import dorberix.verbtexpro.backend.model.GenerateZipResult;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.frontend.ICopyToLocalModeHandler;
import dorberix.verbtexpro.frontend.remote.RemoteProjectListActivity;

public class CopyToLocalModeTask extends AsyncTask<Void, Void, StatusResult> {

    private static final String TAG = "CopyToLocalModeTask";

    private ProgressDialog dialog = null;

    /**
     * Weak, so the activity can be collected while the task runs; onProgressUpdate checks get()
     * for null before building the dialog.
     */
    private WeakReference<RemoteProjectListActivity> contextWeak = null;
    /**
     * The same activity object, held strongly; onPostExecute reports through it in every case.
     */
    private ICopyToLocalModeHandler handler = null;
    private String message = null;
    private File newLocalFile = null;
    private GenerateZipData generateZipData = null;

    protected IRemote remote = null;

    public CopyToLocalModeTask(final RemoteProjectListActivity context, final String message, final GenerateZipData generateZipData, final File newLocalFile) {
        this.contextWeak = new WeakReference<RemoteProjectListActivity>(context);
        this.handler = context;
        this.message = message;
        this.generateZipData = generateZipData;
        this.newLocalFile = newLocalFile;
        remote = Remote.getInstance(context);
    }

    /**
     * Asynchron request to the external server
     */
    @Override
    protected StatusResult doInBackground(final Void... args) {
        // Runs onProgressUpdate on the UI thread, so the dialog appears before any network work
        // starts.
        publishProgress();

        try {
            GenerateZipResult generateZipResult = new GenerateZipResult();

            // Check if local is null
            if (newLocalFile == null) {
                // A null target yields STATUS_NOK without contacting the server.
                generateZipResult.status = Constant.STATUS_NOK;
                return generateZipResult;
            }

            // Check if local file already exists
            if (newLocalFile.exists() && newLocalFile.listFiles().length > 0) {
                    generateZipResult.status = Constant.STATUS_PROJECT_EXISTS;
                    return generateZipResult;
            }

            newLocalFile.mkdirs();

            // Local zip file next to newLocalFile
            File localZipFile = new File(newLocalFile.getAbsolutePath() + Constant.SUFFIX_ZIP);
            // A zip left over from an earlier run is removed before the download writes to the
            // same path.
            if (localZipFile.exists()) {
                localZipFile.delete();
            }

            // Generate zip file on server
            generateZipResult = remote.generateZip(generateZipData);

            // Only an OK status downloads and extracts; any other server status falls through to
            // the return below unchanged.
            if (generateZipResult.status.equals(Constant.STATUS_OK)) {
                // Get binary Zip-file from server
                remote.getBinaryFile(Constant.SERVER_ADDRESS + Constant.SERVER_DOCUMENTS + File.separator + generateZipResult.url, localZipFile);

                // Unzip file
                ZipInputStream zip = null;
                try {
                    zip = new ZipInputStream(new FileInputStream(localZipFile));
                    // basePath ends in a separator, so a sibling such as /data/proj2 does not pass
                    // the prefix test for /data/proj.
                    String basePath = newLocalFile.getCanonicalPath() + File.separator;

                    ZipEntry ze = null;
                    // Each entry is written as a file under newLocalFile, at the path given by its
                    // entry name.
                    while ((ze = zip.getNextEntry()) != null) {
                        Log.i(TAG, "Unzipping: " + ze.getName());

                        byte[] buffer = new byte[2048];
                        File targetFile = new File(newLocalFile.getAbsolutePath() + File.separator + ze.getName());
                        // Canonical paths resolve '..' parts. With newLocalFile /data/proj, entry
                        // main.tex maps to /data/proj/main.tex and passes, while ../x.tex maps to
                        // /data/x.tex and ends extraction through the catch below.
                        if (!targetFile.getCanonicalPath().startsWith(basePath)) {
                            throw new IOException("Zip entry outside of target folder: " + ze.getName());
                        }
                        FileOutputStream fout = new FileOutputStream(targetFile);
                        BufferedOutputStream bufout = new BufferedOutputStream(fout, buffer.length);
                        try {
                            int size = 0;
                            // zip.read returns only the current entry's bytes and -1 at its end,
                            // so this loop copies one entry at a time in 2048-byte chunks.
                            while ((size = zip.read(buffer, 0, buffer.length)) != -1) {
                                bufout.write(buffer, 0, size);
                            }

                            bufout.flush();
                        }
                        finally {
                            // Closing the buffered stream also closes fout.
                            bufout.close();
                        }
                    }

                    zip.close();
                }
                catch (Exception ex) {
                    // Any failure while extracting removes both the zip and the partly filled
                    // folder, so a later attempt does not see a non-empty folder.
                    Log.e(TAG, "Could not unzip file", ex);
                    localZipFile.delete();
                    new Filesystem(contextWeak.get()).tryDeleteDirectory(newLocalFile);
                    generateZipResult.status = Constant.STATUS_NOK;
                    return generateZipResult;
                }
                finally {
                    if (zip != null) {
                        try {
                            zip.close();
                        }
                        catch (IOException ex) {
                            Log.e(TAG, "Could not close zip stream", ex);
                        }
                    }
                }
            }

            // The zip is only an intermediate; the extracted folder is the result.
            localZipFile.delete();
            return generateZipResult;
        }
        catch (ConnectException ex) {
            // A ConnectException from either remote call maps to STATUS_NO_INTERNET_CONNECTION.
            StatusResult result = new StatusResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return result;
        }
    }

    @Override
    protected void onPostExecute(final StatusResult result) {
        // dialog stays null when the activity was gone during onProgressUpdate; errors from
        // dismiss are logged and ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex) {
                Log.e(TAG, "Could not close dialog", ex);
            }
        }

        // Called whether or not a dialog was shown.
        handler.handleCopyToLocalMode(result);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        // Dismisses any earlier dialog, so two are never stacked.
        if (dialog != null) {
            dialog.dismiss();
        }

        RemoteProjectListActivity context = contextWeak.get();

        // With the activity gone, no dialog is created and the task continues without one.
        if (context == null) {
            return;
        }

        this.dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

}
