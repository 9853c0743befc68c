/*
 * Runs a remote project creation off the UI thread behind a non-cancelable wait dialog.
 * doInBackground publishes progress first, so onProgressUpdate shows the dialog with the action's
 * message, and then calls the action's createProject. onPostExecute closes the dialog and passes
 * the result to the action's handler.
 */
package dorberix.verbtex.backend.asynctask;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.remote.CreateProjectRemoteAction;

public class CreateProjectTask extends AsyncTask<Void, Void, CreateProjectResult> {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * The action supplies the work, the context and message for the dialog, and the handler that
     * receives the result.
     */
    private CreateProjectRemoteAction action;;

    private Dialog dialog = null;

    public CreateProjectTask(@NonNull final CreateProjectRemoteAction action) {
        this.action = action;
    }

    @Override
    protected CreateProjectResult doInBackground(final Void... voids) {
        publishProgress();
        return action.createProject();
    }

    @Override
    protected void onPostExecute(final CreateProjectResult createProjectResult) {
        // A failed dismiss is only logged, so the handler call below still happens.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (final Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }
        this.action.getHandler().handleCreateRemoteProject(createProjectResult);
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        if (dialog != null) {
            dialog.dismiss();
        }
        Context context = this.action.getContext();
        // With no context the dialog is skipped, but creation and the handler callback still go
        // ahead.
        if (context == null) {
            return;
        }
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        final TextView textView = view.findViewById(R.id.tvProgress);
        textView.setText(this.action.getMessage());

        this.dialog = new Dialog(context);
        this.dialog.setContentView(view);
        // Cancel is disabled, so the dialog stays up until onPostExecute dismisses it.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

}
