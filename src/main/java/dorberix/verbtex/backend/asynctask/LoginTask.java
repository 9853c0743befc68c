/*
 * Runs a LoginActionBase off the UI thread behind a non-cancelable wait dialog. doInBackground
 * publishes progress first, so onProgressUpdate can show the dialog with the action's message, and
 * then calls login. onPostExecute dismisses the dialog and passes the LoginResult to the action's
 * handler.
 */
package dorberix.verbtex.backend.asynctask;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class LoginTask extends AsyncTask<Void, Void, LoginResult> {

    private static final ILogger logger = LogManager.getLogger();

    private Dialog dialog = null;
    private LoginActionBase action;

    public LoginTask(@NonNull LoginActionBase action) {
        this.action = action;
    }

    @Override
    protected LoginResult doInBackground(Void... voids) {
        publishProgress();
        return action.login();
    }

    @Override
    protected void onPostExecute(LoginResult loginResult) {
        // Dismissal errors are logged and swallowed, so handleLogin is still reached.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (final Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }
        action.getHandler().handleLogin(loginResult);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The dialog needs the fragment's activity. getActivity returns null while the fragment is
        // not attached; then no dialog is shown, though the login still runs.
        final FragmentActivity context = this.action.getContext().getActivity();

        if (context == null) {
            return;
        }

        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        final TextView textView = view.findViewById(R.id.tvProgress);
        textView.setText(this.action.getMessage());

        this.dialog = new Dialog(context);
        this.dialog.setContentView(view);
        // Cancel is disabled, so the dialog stays until onPostExecute dismisses it.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }
}
