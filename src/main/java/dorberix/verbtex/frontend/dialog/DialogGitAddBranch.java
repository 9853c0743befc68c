/*
 * Reads a branch name and creates that local branch through the injected GitService on a
 * background thread, then reports the outcome on the UI thread. On success the caller is notified
 * through DialogHelper with the default Git action and the dialog closes. On failure the dialog
 * stays open and shows a toast chosen by the returned GitStatus. The executor belongs to this
 * fragment and is shut down in onDestroy.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;

public class DialogGitAddBranch extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * A single worker thread means that repeated taps on Add run their branch creations one after
     * another, never in parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_add_branch, container);

        EditText newBranchInput = view.findViewById(R.id.etNewBranch);

        try {

            // Click handler Cancel.
            Button cancelButton = view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(v -> {
                dismiss();
            });

            // Click handler Add.
            Button addButton = view.findViewById(R.id.btnAdd);
            addButton.setOnClickListener(v -> {
                String branchName = newBranchInput.getText().toString();

                // An empty name is only logged and the dialog stays open without a message; the
                // input is not trimmed, so a name made only of spaces passes this check.
                if (branchName.length() == 0) {
                    logger.info("No branch information given.");
                    return;
                }

                Runnable runnable = () -> {
                    // The Git call runs on the worker thread, keeping repository work off the UI
                    // thread.
                    GitStatus status = Injector.inject(GitService.class).addLocalBranch(branchName);

                    // The activity is looked up after the Git call returns; if the fragment has
                    // been detached meanwhile, the result is dropped without any message.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (status == GitStatus.Ok) {
                                DialogHelper.notifyCaller(getContext(), GitAction.Default);
                                dismiss();
                            } else {
                                int messageId;

                                // AlreadyExists and HeadNotFound get their own messages; any other
                                // non-Ok status uses the generic one.
                                if (status == GitStatus.AlreadyExists) {
                                    messageId = R.string.git_error_add_local_branch_exists;
                                } else if (status == GitStatus.HeadNotFound) {
                                    messageId = R.string.git_error_add_local_branch_no_head;
                                } else {
                                    messageId = R.string.git_error_add_local_branch;
                                }

                                Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                };

                executorService.execute(runnable);
            });

        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // shutdown lets a running or queued branch creation finish but accepts no new tasks; it
        // runs before the superclass teardown.
        executorService.shutdown();
        super.onDestroy();
    }

}
