/*
 * Removes a remote project off the UI thread. RemoveProjectRemoteAction supplies the work, the
 * dialog context and message, and the handler that receives the StatusResult.
 */
package dorberix.verbtexpro.backend.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.frontend.remote.RemoveProjectRemoteAction;

public class RemoveProjectTask extends AsyncTask<Void, Void, StatusResult> {

    private static final String TAG = "RemoveProjectTask";

    private ProgressDialog dialog = null;
    private RemoveProjectRemoteAction action = null;

    public RemoveProjectTask(final RemoveProjectRemoteAction action) {
        this.action = action;
    }

    /**
     * Asynchron request to the external server
     */
    @Override
    protected StatusResult doInBackground(final Void... args) {
        // Opens the dialog through onProgressUpdate before removeProject() runs on the background
        // thread.
        publishProgress();
        return action.removeProject();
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

        // Reached after the dialog is closed; a failing dismiss is only logged and does not block
        // the callback.
        action.getHandler().handleRemoveRemoteProject(result);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        // Dismisses any earlier dialog, so only one is shown.
        if (dialog != null) {
            dialog.dismiss();
        }

        this.dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
