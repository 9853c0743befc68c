/*
 * Asks the remote to build a PDF from one GeneratePdfData while a wait dialog that the user cannot
 * cancel is shown. doAsync publishes progress 0, which makes onProgressUpdate open the dialog, and
 * then calls the remote. onPostExecute and onCancelled both close that dialog, and the dialog
 * field is the state these callbacks share. A lost connection becomes a result with a no-internet
 * status instead of an exception.
 */
package dorberix.verbtex.backend.task.remote;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

/*
 * Generates a pdf on the remote backend.
 */
public class GeneratePdfRemoteTask extends BaseAsyncTask<GeneratePdfData, GeneratePdfResult> {
    /**
     * Shared logger, used when closing the dialog fails.
     */
    private final static ILogger logger = LogManager.getLogger();

    /**
     * The dialog that is currently open, or null; onProgressUpdate sets it and the closing
     * callbacks clear it.
     */
    private Dialog dialog = null;
    /**
     * Held weakly so a pending task does not keep the Context alive; if the Context has been
     * collected, no dialog is shown.
     */
    private final WeakReference<Context> contextWeak;
    private final IRemote remote;

    public GeneratePdfRemoteTask(Context context) {
        this.contextWeak = new WeakReference<>(context);
        // The remote comes from the Remote singleton for this context rather than from the caller.
        this.remote = Remote.getInstance(context);
    }

    @Override
    protected Result<GeneratePdfResult> doAsync(GeneratePdfData[] resources) throws ApplicationException {
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to generate.");
        }

        // Triggers onProgressUpdate with 0, which shows the indeterminate please-wait message.
        publishProgress(0);

        GeneratePdfData resource = resources[0];
        GeneratePdfResult result;
        try {
            result = this.remote.generatePdf(resource);
        } catch (ConnectException e) {
            GeneratePdfResult pdfresult = new GeneratePdfResult();
            pdfresult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            result = pdfresult;
        }
        return new Result<>(result);
    }

    @Override
    protected void onCancelled() {
        // Close the dialog
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                logger.error(ex, "[onCancelled] Could not close dialog");
            } finally {
                // Cleared in finally so that a dismiss which throws still leaves no stale
                // reference behind.
                dialog = null;
            }
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Result<GeneratePdfResult> result) {
        // Close the dialog
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                logger.error(ex, "[onPostExecute] Could not close dialog");
            } finally {
                dialog = null;
            }
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];

        // Close old dialog if already open
        if (dialog != null) {
            // A second progress update replaces the earlier dialog instead of stacking another
            // window on top of it.
            dialog.dismiss();
        }

        Context context = contextWeak.get();
        if (context == null) {
            return;
        }

        // Open new dialog
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.dialog_wait, null);
        ProgressBar pbProgress = (ProgressBar) dialogView.findViewById(R.id.pbProgress);
        TextView tvProgress = (TextView) dialogView.findViewById(R.id.tvProgress);

        dialog = new Dialog(context);
        dialog.setContentView(dialogView);
        // The user cannot dismiss the dialog; only onPostExecute or onCancelled close it.
        dialog.setCancelable(false);

        // Only a value of 0 sets the spinner mode and the text; any other value shows the layout's
        // default views.
        if (progress == 0) {
            // Show please wait
            pbProgress.setIndeterminate(true);
            String pleaseWaitString = context.getString(R.string.generatePdfPleaseWait);
            tvProgress.setText(pleaseWaitString);
        }

        // Show dialog
        dialog.show();
    }
}
