/*
 * Downloads a URL into a local file in the background while a modal progress dialog is shown.
 * doAsync first publishes progress 0, so onProgressUpdate builds the dialog on the UI thread, and
 * then calls FileDownloader, which reports byte counts to update as an observer. update adds these
 * counts to a running total and sets the bar's percentage. onPostExecute dismisses the dialog
 * before the base class invokes the callback.
 */
package dorberix.verbtex.backend.task;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.synctask.FileDownloader;

/**
 * Downloads a file from the remote server into a local file and shows a
 * progress dialog while the download is running.
 **/
public class DownloadFileTask extends BaseAsyncTask<Void, File> implements Observer {

    private static final ILogger logger = LogManager.getLogger();

    private FileDownloader fileDownloader = null;
    private String downloadUrl = null;
    private File localFile = null;
    /**
     * Held weakly so the task does not keep a Context alive; once the Context is cleared, no
     * dialog is shown.
     */
    private WeakReference<Context> contextWeak;
    /**
     * Running total summed from update calls; it is the numerator of the progress fraction.
     */
    private int downloadedBytes = 0;
    /**
     * Expected size; a value of 0 or below turns off percentage updates in update.
     */
    private long overallFileSize = 0;
    private Dialog dialog = null;

    public DownloadFileTask(Context context, String downloadUrl, File localFile, long overallFileSize) {
        super();
        this.contextWeak = new WeakReference<Context>(context);
        this.downloadUrl = downloadUrl;
        this.localFile = localFile;
        // Registering as an observer here lets update see every count the downloader reports
        // during download.
        this.fileDownloader = new FileDownloader(context);
        this.fileDownloader.addObserver(this);
        this.overallFileSize = overallFileSize;
    }

    /**
     * publishProgress only queues onProgressUpdate on the UI thread, so the dialog may not exist
     * yet when the first counts arrive. Exceptions from download propagate to doInBackground and
     * reach the callback as an error.
     */
    @Override
    protected Result<File> doAsync(Void[] params) throws ConnectException {
        // dialog initialization, show first
        this.publishProgress(0);
        // progress updates will come through update() method of observer
        this.fileDownloader.download(this.downloadUrl, this.localFile);
        return new Result<>(this.localFile);
    }

    /**
     * Dismisses the dialog before calling super, so it is gone when the callback runs; a failed
     * dismiss is logged, and the field is cleared either way.
     */
    @Override
    protected void onPostExecute(Result<File> result) {
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            } finally {
                this.dialog = null;
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Each call replaces any open dialog with a freshly inflated one; only value 0, the value
     * doAsync publishes, sets the wait text and a determinate bar.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        int value = values[0];

        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        // If the Context was collected, the old dialog has already been dismissed and nothing
        // replaces it.
        Context context = this.contextWeak.get();
        if (context == null) {
            return;
        }

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_wait, null);

        ProgressBar progressBar = (ProgressBar)promptsView.findViewById(R.id.pbProgress);
        TextView textView = (TextView)promptsView.findViewById(R.id.tvProgress);

        this.dialog = new Dialog(context);
        this.dialog.setContentView(promptsView);
        // Not cancelable, so the user cannot close it before onPostExecute does.
        this.dialog.setCancelable(false);

        if (value == 0) {
            progressBar.setIndeterminate(false);

            textView.setText(context.getString(R.string.downloadPdfPleaseWait));
        }

        this.dialog.show();
    }

    /**
     * The string form of data must parse as an int, or a NumberFormatException is thrown. Counts
     * that arrive before the dialog exists are still added to the total, so later updates show the
     * right percentage.
     */
    @Override
    public void update(Observable observable, Object data) {
        // this is for progress update
        this.downloadedBytes += Integer.parseInt(data.toString());
        if (this.overallFileSize > 0) {
            if (this.dialog != null) {
                ProgressBar pbProgress = (ProgressBar)this.dialog.findViewById(R.id.pbProgress);
                // Example: 500 of 2000 bytes gives 0.25, so the bar is set to 25; the int cast
                // truncates, so 1999 of 2000 shows 99.
                double fraction = (double) this.downloadedBytes / (double) this.overallFileSize;
                int downloadedPercent = (int) (fraction * 100);
                pbProgress.setProgress(downloadedPercent);
            }
            else {
                logger.warn("Something is wrong here. No dialog present.");
            }
        }
    }
}
