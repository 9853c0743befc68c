/*
 * Shows a list of actions for a cloud project and routes the tapped entry to a follow-up dialog;
 * the list is longer when the "isUserOwner" argument is true. Most entries close this list and
 * open their dialog on the same fragment manager. Removing a collaborator first fetches the
 * project's share list through LoadShareListRemoteTask and stores it on RemoteProjectListActivity
 * before opening the removal dialog. The host must be a RemoteProjectListActivity, since the tap
 * handler casts to it and reads its selected project.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.ShareListData;
import dorberix.verbtex.backend.model.ShareListResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.remote.LoadShareListRemoteTask;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class DialogProjectHandleCloud extends DialogFragment {
    /**
     * The five show helpers differ only in the dialog class; each creates a fresh dialog and tags
     * it with its simple class name.
     */
    private void showAddOwnedProjectDialog(FragmentManager fragmentManager) {
        DialogShareAddOwnedProject dialog = new DialogShareAddOwnedProject();
        dialog.show(fragmentManager, "DialogShareAddOwnedProject");
    }

    private void showRemoveCollaboratedProjectDialog(FragmentManager fragmentManager) {
        DialogShareRemoveCollaboratedProject dialog = new DialogShareRemoveCollaboratedProject();
        dialog.show(fragmentManager, "DialogShareRemoveCollaboratedProject");
    }

    private void showRemoveOwnedProjectDialog(FragmentManager fragmentManager) {
        DialogShareRemoveOwnedProject dialog = new DialogShareRemoveOwnedProject();
        dialog.show(fragmentManager, "DialogShareRemoveOwnedProject");
    }

    private void showRemoveProjectDialog(FragmentManager fragmentManager) {
        DialogRemoveProject dialog = new DialogRemoveProject();
        dialog.show(fragmentManager, "DialogRemoveProject");
    }

    private void showRenameProjectDialog(FragmentManager fragmentManager) {
        DialogRenameProject dialog = new DialogRenameProject();
        dialog.show(fragmentManager, "DialogRenameProject");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before showing, or getArguments() returns null and this throws; a
        // bundle without the key reads as false and gives the non-owner list.
        final boolean isUserOwner = getArguments().getBoolean("isUserOwner");
        final String[] actions;

        // An owner gets four entries and a collaborator gets three, with "remove share" first. For
        // example, index 1 is "remove collaborator" for an owner but "rename project" for a
        // collaborator.
        if (isUserOwner) {
            actions = new String[]{getString(R.string.addCollaborator), getString(R.string.removeCollaborator), getString(R.string.renameProject), getString(R.string.removeProject)};
        } else {
            actions = new String[]{getString(R.string.removeShare), getString(R.string.renameProject), getString(R.string.removeProject)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The handler matches by label text, not by index, so the list it rebuilds must hold the
        // same entries in the same order as this one.
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap that arrives after the fragment has lost its activity or manager returns
                // without opening anything.
                FragmentActivity parentActivity = getActivity();
                if (parentActivity == null) {
                    return;
                }

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) {
                    return;
                }

                // The cast throws ClassCastException if any other activity hosts this dialog.
                final RemoteProjectListActivity activity = (RemoteProjectListActivity) parentActivity;

                final String[] actions;

                // Built from the same isUserOwner flag so that which picks the same label the user
                // saw.
                if (isUserOwner) {
                    actions = new String[]{getString(R.string.addCollaborator), getString(R.string.removeCollaborator), getString(R.string.renameProject), getString(R.string.removeProject)};
                } else {
                    actions = new String[]{getString(R.string.removeShare), getString(R.string.renameProject), getString(R.string.removeProject)};
                }

                if (actions[which].equals(getString(R.string.addCollaborator))) {
                    dismiss();
                    showAddOwnedProjectDialog(fragmentManager);
                } else if (actions[which].equals(getString(R.string.removeCollaborator))) {
                    ProjectBase selectedProject = activity.getSelectedProject();

                    // With no selected project there is nothing to look up, so the list closes
                    // without a request.
                    if (selectedProject == null) {
                        dismiss();
                        return;
                    }

                    // The task takes an array of requests; here it holds a single one, keyed by
                    // the selected project's id.
                    ShareListData shareListData = new ShareListData();
                    shareListData.project = selectedProject.getId();
                    ShareListData shareListDataList[] = {shareListData};

                    // The callback uses the activity and fragment manager captured at tap time
                    // rather than this fragment's own accessors.
                    new LoadShareListRemoteTask(Remote.getInstance(getContext())).start(shareListDataList, new BaseAsyncCallback<ShareListResult>() {
                        @Override
                        public void onResult(ShareListResult shareListResult, Exception exception) {
                            // The action list closes itself on the tap, so this fragment is
                            // usually detached here: messages use the activity.
                            dismiss();

                            // A thrown error and a reply without a status both show the same
                            // no-connection message.
                            if (exception != null) {
                                Toast.makeText(activity, activity.getString(R.string.errorNoInternetConnection), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (shareListResult.status == null) {
                                Toast.makeText(activity, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Any status other than Constant.STATUS_OK falls through with no
                            // message and no change to the stored list.
                            if (shareListResult.status.equals(Constant.STATUS_OK)) {
                                // Directly overwrite the list of collaborators.
                                activity.setCollaborators(new ArrayList<>(shareListResult.resources));

                                // The removal dialog opens only when at least one collaborator
                                // came back; an empty list ends the action without a message.
                                if (!activity.getCollaborators().isEmpty()) {
                                    showRemoveOwnedProjectDialog(fragmentManager);
                                }

                                return;
                            }
                        }
                    });
                } else if (actions[which].equals(getString(R.string.removeShare))) {
                    // The three remaining entries close the list first and then open their dialog
                    // on the captured fragment manager.
                    dismiss();
                    showRemoveCollaboratedProjectDialog(fragmentManager);
                } else if (actions[which].equals(getString(R.string.renameProject))) {
                    dismiss();
                    showRenameProjectDialog(fragmentManager);
                } else if (actions[which].equals(getString(R.string.removeProject))) {
                    dismiss();
                    showRemoveProjectDialog(fragmentManager);
                } else {
                    // A label matching no case only closes the list.
                    dismiss();
                }
            }
        });

        return builder.create();
    }
}
