/*
 * Downloads a remote project as a zip and extracts it into a new local-mode folder while a
 * non-cancelable wait dialog is shown. doInBackground first publishes progress, so
 * onProgressUpdate builds the dialog on the UI thread. It then asks the remote to generate the
 * archive, downloads the archive next to the target folder and unzips it entry by entry.
 * onPostExecute closes the dialog and hands the resulting status to the activity, which serves as
 * both the UI context and the ICopyToLocalModeHandler.
 */
package dorberix.verbtex.backend.asynctask;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.GenerateZipData;
import dorberix.verbtex.backend.model.GenerateZipResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.frontend.ICopyToLocalModeHandler;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class CopyToLocalModeTask extends AsyncTask<Void, Void, StatusResult> {

    private static final ILogger logger = LogManager.getLogger();

    private final String message;
    private final GenerateZipData generateZipData;
    private final File newLocalFile;
    private final ICopyToLocalModeHandler handler;
    /**
     * This weak reference is used only to build the dialog, and if the activity is gone no dialog
     * is shown. The handler field still holds the same activity strongly for the final callback.
     */
    private final WeakReference<RemoteProjectListActivity> contextWeak;

    protected IRemote remote;

    /**
     * Written in onProgressUpdate and cleared in onPostExecute, both of which AsyncTask runs on
     * the UI thread.
     */
    private Dialog dialog = null;

    public CopyToLocalModeTask(@NonNull final RemoteProjectListActivity context, @NonNull final String message, @NonNull final GenerateZipData generateZipData, @NonNull final File newLocalFile) {
        this.contextWeak = new WeakReference<>(context);
        this.handler = context;
        this.message = message;
        this.generateZipData = generateZipData;
        this.newLocalFile = newLocalFile;
        this.remote = Remote.getInstance(context);
    }

    @Override
    protected StatusResult doInBackground(final Void... voids) {
        publishProgress();
        try {
            // A GenerateZipResult is created here only to carry the early-exit statuses below.
            final StatusResult statusResult = new GenerateZipResult();
            if (newLocalFile == null) {
                statusResult.status = Constant.STATUS_NOK;
                return statusResult;
            }

            final File[] listOfFiles = newLocalFile.listFiles();

            // A target folder that exists but is empty, or whose listing returns null, does not
            // block the copy. Only a non-empty folder returns STATUS_PROJECT_EXISTS.
            if (newLocalFile.exists() && listOfFiles != null && listOfFiles.length > 0) {
                statusResult.status = Constant.STATUS_PROJECT_EXISTS;
                return statusResult;
            }

            newLocalFile.mkdirs();

            final File zipFile = new File(newLocalFile.getAbsolutePath() + Constant.SUFFIX_ZIP);

            // A leftover archive from an earlier run is removed before the download writes to the
            // same path.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            final GenerateZipResult generateZipResult = remote.generateZip(generateZipData);
            // Any status other than STATUS_OK skips download and extraction and is returned
            // unchanged to the handler.
            if (generateZipResult.status.equals(Constant.STATUS_OK)) {
                // A ConnectException from generateZip or from this download is caught by the outer
                // handler and reported as STATUS_NO_INTERNET_CONNECTION.
                remote.getBinaryFile(Constant.SERVER_ADDRESS + Constant.SERVER_DOCUMENTS + File.separator + generateZipResult.url, zipFile);

                ZipInputStream zipInput = null;
                try {
                    zipInput = new ZipInputStream(new FileInputStream(zipFile));
                    ZipEntry zipEntry;

                    while ((zipEntry = zipInput.getNextEntry()) != null) {
                        logger.info("Unzipping: " + zipEntry.getName());
                        // The separator is appended before the prefix test so that a sibling
                        // folder sharing the name prefix is rejected. With target /x/proj, an
                        // entry ../proj2/a resolves to /x/proj2/a, which does not start with
                        // /x/proj/.
                        final File extractedFile = new File(newLocalFile.getAbsolutePath() + File.separator + zipEntry.getName());
                        // Skip entries that would end up outside the project folder
                        if (!extractedFile.getCanonicalPath().startsWith(newLocalFile.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        if (zipEntry.isDirectory()) {
                            extractedFile.mkdirs();
                            continue;
                        }
                        // Parent folders are created for each file entry because an archive need
                        // not list a directory entry before its files.
                        if (extractedFile.getParentFile() != null) {
                            extractedFile.getParentFile().mkdirs();
                        }
                        int n;
                        byte[] buf = new byte[2048];
                        FileOutputStream fileoutputstream = new FileOutputStream(extractedFile);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileoutputstream, 2048);
                        try {
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies one entry only, and the next getNextEntry call
                            // moves on.
                            while ((n = zipInput.read(buf, 0, 2048)) > -1) {
                                bufferedOutputStream.write(buf, 0, n);
                            }

                            bufferedOutputStream.flush();
                        } finally {
                            // Each entry's output is closed even when a write fails, before the
                            // exception reaches the extraction catch.
                            bufferedOutputStream.close();
                        }
                    }
                    zipInput.close();
                    // The zip is deleted after full extraction. On failure the zip and the files
                    // already extracted are deleted too, and the status becomes NOK.
                    zipFile.delete();
                } catch (final Exception e) {
                    logger.error(e, "Could not unzip file");
                    zipFile.delete();
                    Injector.inject(Filesystem.class).tryDeleteDirectory(newLocalFile);
                    // The status is overwritten on the server's result object, so the handler sees
                    // STATUS_NOK even though the archive was generated.
                    generateZipResult.status = Constant.STATUS_NOK;
                } finally {
                    if (zipInput != null) {
                        try {
                            zipInput.close();
                        } catch (IOException e) {
                            logger.error(e, "Could not close zip stream");
                        }
                    }
                }
            }
            return generateZipResult;
        } catch (final ConnectException e) {
            final StatusResult statusResult = new StatusResult();
            statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return statusResult;
        }
    }

    @Override
    protected void onPostExecute(final StatusResult statusResult) {
        // Dismissal errors are logged and swallowed, so the handler call below is still reached.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (final Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        this.handler.handleCopyToLocalMode(statusResult);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        // The previous dialog is dismissed first, so a second progress update replaces the dialog
        // rather than stacking another one.
        if (dialog != null) {
            dialog.dismiss();
        }

        final RemoteProjectListActivity context = this.contextWeak.get();

        if (context == null) {
            return;
        }

        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        final TextView textView = view.findViewById(R.id.tvProgress);
        textView.setText(this.message);

        this.dialog = new Dialog(context);
        this.dialog.setContentView(view);
        // The dialog is not cancelable, so the user cannot back out of the wait; it closes only in
        // onPostExecute.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }
}
