/*
 * Creates a remote project off the UI thread. CreateProjectRemoteAction supplies the work, the
 * dialog context and message, and the handler that receives the result.
 */
package dorberix.verbtexpro.backend.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.verbtexpro.backend.model.CreateProjectResult;
import dorberix.verbtexpro.frontend.remote.CreateProjectRemoteAction;

public class CreateProjectTask extends AsyncTask<Void, Void, CreateProjectResult> {

    private static final String TAG = "CreateProjectTask";

    private ProgressDialog dialog = null;
    private CreateProjectRemoteAction action = null;

    public CreateProjectTask(final CreateProjectRemoteAction action) {
        this.action = action;
    }

    /**
     * Asynchron request to the external server
     */
    @Override
    protected CreateProjectResult doInBackground(final Void... args) {
        // Shows the dialog through onProgressUpdate, then runs the creation on the background
        // thread.
        publishProgress();
        return action.createProject();
    }

    @Override
    protected void onPostExecute(final CreateProjectResult result) {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex) {
                Log.e(TAG, "Could not close dialog", ex);
            }
        }

        // The result reaches the handler after the dialog is closed; dismiss failures are only
        // logged.
        action.getHandler().handleCreateRemoteProject(result);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        // Replaces any earlier dialog, so only one is on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        this.dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
