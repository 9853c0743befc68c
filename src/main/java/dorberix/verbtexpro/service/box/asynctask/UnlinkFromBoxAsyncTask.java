/*
 * Runs an unlink of the given syncer on a background thread while a modal progress dialog shows
 * the supplied message. doInBackground first calls publishProgress, so onProgressUpdate builds and
 * shows the dialog on the UI thread before the blocking unlink call starts. The preference passed
 * in is handed back unchanged as the task result.
 */
package dorberix.verbtexpro.service.box.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.Preference;

import dorberix.verbtexpro.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtexpro.service.ISyncer;

public class UnlinkFromBoxAsyncTask extends AsyncTask<Void, Void, Preference> {

    private final String TAG = "UnlinkFromBoxAsyncTask";

    private String message = null;
    private ProgressDialog dialog = null;
    private AppPreferencesActivity handler = null;
    private ISyncer syncer = null;
    private Preference preference = null;

    public UnlinkFromBoxAsyncTask(String message, AppPreferencesActivity handler, ISyncer syncer, Preference preference) {
        super();
        this.message = message;
        this.handler = handler;
        this.syncer = syncer;
        this.preference = preference;
    }

    @Override
    protected Preference doInBackground(Void... params) {
        // Called before unlink so the dialog is already up while the blocking call runs.
        publishProgress();
        syncer.unlink();
        return preference;
    }

    @Override
    protected void onPostExecute(Preference pref) {
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
        // Dismisses any earlier dialog so a repeated progress update leaves only one dialog on
        // screen.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ProgressDialog(handler);
        dialog.setMessage(message);
        // Non-cancelable, so back presses cannot close it while unlinking.
        dialog.setCancelable(false);
        dialog.show();
    }

}
