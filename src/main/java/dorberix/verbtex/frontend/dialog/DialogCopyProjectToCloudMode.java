/*
 * Offers a single-choice list of the project names passed under the "projects" argument and, on
 * confirm, starts a CopyToCloudModeTask for the selected project. The task's callback runs off the
 * UI thread, so it posts its toast and the list refresh to the activity captured when the dialog
 * was built. The selection is kept in a one-element array that the item and button lambdas share.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.CopyToCloudModeTask;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

/**
 * This dialog shows a list of projects to copy them to the server for use
 * with the Cloud Mode.
 *
 */
public class DialogCopyProjectToCloudMode extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] projects;

        Bundle arguments = getArguments();
        if (arguments != null) {
            projects = arguments.getStringArray("projects");
        } else {
            projects = null;
        }

        // The one-element array is a mutable holder the lambdas can write to; it starts at the
        // first project to match the preselected index 0 passed to setSingleChoiceItems.
        final String[] selection = new String[]{projects[0]};

        // Context and activity are captured now because the callback can run after the dialog is
        // gone, when getContext and getActivity may return null.
        final Context context = getContext();
        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectProject);

        builder.setSingleChoiceItems(projects, 0, (dialog, which) -> selection[0] = projects[which]);
        builder.setPositiveButton(R.string.importProject, (dialog, which) -> {
            if (selection[0] != null) {
                CopyToCloudModeTask copyToRemoteModeTask = new CopyToCloudModeTask(Remote.getInstance(context), selection[0]);
                // The task takes an empty Void array as its parameters; its outcome arrives later
                // through onResult.
                copyToRemoteModeTask.start(new Void[0], new BaseAsyncCallback<StatusResult>() {
                    @Override
                    public void onResult(StatusResult result, Exception exception) {
                        logger.info("[onResult] Result: " + result.status);

                        if (activity == null) {
                            return;
                        }

                        // Toasts and the list refresh must run on the UI thread, so the result
                        // handling is posted to the activity.
                        activity.runOnUiThread(() -> {
                            if (result.status.equals(Constant.STATUS_OK)) {
                                Toast.makeText(context, R.string.copyToRemoteModeSuccess, Toast.LENGTH_SHORT).show();

                                // Only a RemoteProjectListActivity host is refreshed, so that the
                                // newly copied project shows up; any other host only gets the
                                // toast.
                                if (activity instanceof RemoteProjectListActivity) {
                                    ((RemoteProjectListActivity) activity).refresh();
                                }
                            } else {
                                int message;

                                // Each known failure status maps to its own message; any other
                                // status falls through to the generic copy error.
                                if (result.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
                                    message = R.string.errorNoInternetConnection;
                                } else if (result.status.equals(Constant.STATUS_PROJECT_MAX_EXCEEDED)) {
                                    message = R.string.youAreAllowedToCreate4Projects;
                                } else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
                                    message = R.string.copyToRemoteModeProjectAlreadyExists;
                                } else if (result.status.equals(Constant.STATUS_LOGIN_INACTIVE)) {
                                    message = R.string.yourAcountHasBeenDeactivated;
                                } else if (result.status.equals(Constant.STATUS_INVALID_STRUCTURE)) {
                                    message = R.string.invalidProjectStructure;
                                } else {
                                    message = R.string.copyToRemoteModeError;
                                }

                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
            }
            // The dialog closes right after the task is started, without waiting for its result.
            dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismiss());

        AlertDialog dialog = builder.create();
        return dialog;
    }

}
