/*
 * Runs a LoginActionBase's login() in the background, shows a non-cancelable progress dialog on
 * the fragment's activity while it runs, and passes the StatusResult to the action's handler
 * afterwards.
 */
package dorberix.verbtexpro.backend.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.verbtexpro.backend.model.StatusResult;

public class LoginTask extends AsyncTask<Void, Void, StatusResult> {

    private static final String TAG = "LoginTask";

    private ProgressDialog dialog = null;
    private LoginActionBase action = null;

    public LoginTask(final LoginActionBase action) {
        this.action = action;
    }

    /**
     * Asynchron request to the external server
     */
    @Override
    protected StatusResult doInBackground(final Void... args) {
        // Triggers onProgressUpdate on the UI thread, so the dialog is up before login() starts.
        publishProgress();
        return action.login();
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

        // The handler is called whether or not the dialog could be dismissed.
        action.getHandler().handleLogin(result);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        // Dismisses any earlier dialog, so only one is shown.
        if (dialog != null) {
            dialog.dismiss();
        }

        this.dialog = new ProgressDialog(action.getContext().getActivity());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
