/*
 * Asks the remote to generate a PDF in the background while a non-cancelable wait dialog is shown.
 * doAsync publishes progress 0 before the call, and onProgressUpdate then builds a spinner
 * ProgressDialog from the weakly held Context. onPostExecute and onCancelled both dismiss it and
 * clear the field. A missing connection is not thrown but turned into a result carrying the
 * no-connection status.
 */
package dorberix.verbtexpro.backend.task.remote;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.GeneratePdfData;
import dorberix.verbtexpro.backend.model.GeneratePdfResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;

public class GeneratePdfRemoteTask
    extends BaseAsyncTask<GeneratePdfData, GeneratePdfResult> {
    private final String TAG = "GeneratePdfRemoteTask";
    /**
     * Held weakly so a running task does not keep the Context alive; once it is gone,
     * onProgressUpdate shows no dialog.
     */
    private WeakReference<Context> contextWeak;

    private IRemote remote;
    private ProgressDialog dialog = null;

    public GeneratePdfRemoteTask(Context context) {
        super();
        this.contextWeak = new WeakReference<>(context);
        remote = Remote.getInstance(context);
    }

    @Override
    protected Result<GeneratePdfResult> doAsync(GeneratePdfData[] paramsArray) throws ApplicationException {
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to generate.");
        }
        publishProgress(0);
        GeneratePdfData params = paramsArray[0];
        GeneratePdfResult result;
        try{
            result = remote.generatePdf(params);
        } catch (ConnectException e){
            result = new GeneratePdfResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
        }
        return new Result<>(result);
    }

    @Override
    protected void onCancelled() {
        // Any exception from dismiss is only logged, so super.onCancelled still runs.
        if(dialog != null){
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e){
                Log.e(TAG, "[onCancelled] Could not close dialog", e);
            }
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Result<GeneratePdfResult> result) {
        // The dialog is closed before super.onPostExecute hands on the result; a failing dismiss
        // is logged and does not stop that step.
        if(dialog != null){
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e){
                Log.e(TAG, "[onPostExecute] Could not close dialog", e);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int what = values[0];
        // A dialog from an earlier update is dismissed first, so only the newest one stays on
        // screen.
        if(dialog != null){
            dialog.dismiss();
        }
        Context context = contextWeak.get();
        if(context == null){
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        // Only progress value 0 sets spinner style and the please-wait message; other values show
        // a dialog with neither.
        if(what == 0){
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(context.getString(R.string.generatePdfPleaseWait));
        }
        dialog.show();
    }
}
