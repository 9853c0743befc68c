/*
 * Builds the action menu for the selected cloud project and sends each tap to a follow-up dialog
 * or task, with one item set for owners and another for collaborators. A tapped index is turned
 * back into an action by comparing the label at that index with string resources, so the arrays in
 * onCreateDialog and onClick must keep the same order. Most actions close the menu and show
 * another dialog through the fragment manager. Removing a collaborator first loads the share list
 * from the server and stores it on the host activity, where the removal dialog reads it. Copying
 * to local mode starts a CopyToLocalModeTask that writes under the local folder of the root
 * folder.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.h;
import android.support.v4.app.j;
import android.support.v4.app.n;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.asynctask.CopyToLocalModeTask;
import dorberix.verbtexpro.backend.model.GenerateZipData;
import dorberix.verbtexpro.backend.model.ShareListData;
import dorberix.verbtexpro.backend.model.ShareListResult;
import dorberix.verbtexpro.backend.task.BaseAsyncCallback;
import dorberix.verbtexpro.backend.task.remote.LoadShareListRemoteTask;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.domain.remote.RemoteProject;
import dorberix.verbtexpro.frontend.remote.RemoteProjectListActivity;

/**
 * Needs arguments holding the boolean isUserOwner and a host activity that is a
 * RemoteProjectListActivity; both are read with no fallback.
 */
public class DialogProjectHandleCloud extends h
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final boolean isUserOwner = getArguments().getBoolean("isUserOwner");
        String[] items;
        // Owners get five actions: add and remove collaborator, copy, rename and remove.
        // Collaborators get four, with removeShare in place of the two collaborator actions.
        if (isUserOwner)
            items = new String[]{getString(R.string.addCollaborator), getString(R.string.removeCollaborator), getString(R.string.copyToLocalMode), getString(R.string.renameProject), getString(R.string.removeProject)};
        else
            items = new String[]{getString(R.string.removeShare), getString(R.string.copyToLocalMode), getString(R.string.renameProject), getString(R.string.removeProject)};

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                j activity = getActivity();

                // A tap can arrive after the fragment is detached; without an activity or a
                // manager there is nowhere to show a follow-up, so the tap is ignored.
                if (activity == null)
                    return;

                final n fm = getFragmentManager();

                if (fm == null)
                    return;

                final RemoteProjectListActivity activitt = (RemoteProjectListActivity) activity;
                String[] items_final;
                // Rebuilt in the same order as the menu so that which indexes the label that was
                // shown; e.g. which=1 gives copyToLocalMode for a collaborator but
                // removeCollaborator for an owner.
                if (isUserOwner)
                    items_final = new String[]{getString(R.string.addCollaborator), getString(R.string.removeCollaborator), getString(R.string.copyToLocalMode), getString(R.string.renameProject), getString(R.string.removeProject)};
                else
                    items_final = new String[]{getString(R.string.removeShare), getString(R.string.copyToLocalMode), getString(R.string.renameProject), getString(R.string.removeProject)};

                if (items_final[which].equals(getString(R.string.addCollaborator)))
                {
                    dismiss();
                    showAddOwnedProjectDialog(fm);
                }
                else if (items_final[which].equals(getString(R.string.removeCollaborator)))
                {
                    final RemoteProject project = activitt.getSelectedProject();

                    // Without a selected project there is no id to query, so nothing more happens.
                    if (project == null)
                    {
                        dismiss();
                        return;
                    }

                    ShareListData data = new ShareListData();
                    data.project = project.getId();

                    // Unlike the other branches, dismiss is deferred to the callback, and the
                    // removal dialog opens only once the share list has arrived.
                    LoadShareListRemoteTask task = new LoadShareListRemoteTask(Remote.getInstance(getContext()));
                    task.start(new ShareListData[]{data}, new BaseAsyncCallback()
                    {
                        public void handleShareList(ShareListResult result, Exception e)
                        {
                            // The menu closes itself on the tap, so this fragment is usually
                            // detached here: messages use the activity.
                            dismiss();

                            if (e != null)
                            {
                                Toast.makeText(activitt, activitt.getString(R.string.errorNoInternetConnection), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            final String status = result.status;

                            // A result with no status is reported the same way as a network error.
                            if (status == null)
                            {
                                Toast.makeText(activitt, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Only STATUS_OK changes state; any other status ends silently.
                            if (status.equals(Constant.STATUS_OK))
                            {
                                // The collaborators are copied into a fresh list on the activity,
                                // where DialogShareRemoveOwnedProject builds its choices from
                                // them. The removal dialog opens only if at least one collaborator
                                // came back.
                                activitt.setCollaborators(new ArrayList<>(result.resources));

                                if (!activitt.getCollaborators().isEmpty())
                                    showRemoveOwnedProjectDialog(fm);
                            }
                        }

                        // The task's generic entry point casts its result to ShareListResult, so
                        // the task must deliver that type.
                        @Override
                        public void onResult(Object result, Exception e)
                        {
                            handleShareList((ShareListResult) result, e);
                        }
                    });
                }
                else if (items_final[which].equals(getString(R.string.removeShare)))
                {
                    dismiss();
                    showRemoveCollaboratedProjectDialog(fm);
                }
                else if (items_final[which].equals(getString(R.string.copyToLocalMode)))
                {
                    dismiss();

                    GenerateZipData data = new GenerateZipData();

                    j activity_copyToLocalMode = getActivity();

                    final RemoteProjectListActivity act = (RemoteProjectListActivity) activity_copyToLocalMode;
                    final RemoteProject selected_project = act.getSelectedProject();

                    // The project id is sent as text in the zip request.
                    data.project = selected_project.getId() + "";

                    // The target is <root>/<PLACE_LOCAL>/<project name>, with the root taken from
                    // default shared preferences; e.g. root /storage/root and name thesis give
                    // /storage/root/<PLACE_LOCAL>/thesis.
                    File local_project = new File(Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(alert.getContext())).getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + selected_project.getName());

                    // The task gets the host activity rather than this fragment, which has just
                    // been dismissed.
                    CopyToLocalModeTask task = new CopyToLocalModeTask(activitt, getString(R.string.copyToLocalModeProgress), data, local_project);
                    task.execute();
                }
                else if (items_final[which].equals(getString(R.string.renameProject)))
                {
                    dismiss();
                    showRenameProjectDialog(fm);
                }
                else if (items_final[which].equals(getString(R.string.removeProject)))
                {
                    dismiss();
                    showRemoveProjectDialog(fm);
                }
                else
                    dismiss();
            }
        });

        return alert.create();
    }

    /**
     * Each show helper creates a new dialog and shows it under its own class name as the tag.
     */
    private void showAddOwnedProjectDialog(n fm)
    {
        DialogShareAddOwnedProject dialog = new DialogShareAddOwnedProject();
        dialog.show(fm, "DialogShareAddOwnedProject");
    }

    private void showRemoveOwnedProjectDialog(n fm)
    {
        DialogShareRemoveOwnedProject dialog = new DialogShareRemoveOwnedProject();
        dialog.show(fm, "DialogShareRemoveOwnedProject");
    }

    private void showRemoveCollaboratedProjectDialog(n fm)
    {
        DialogShareRemoveCollaboratedProject dialog = new DialogShareRemoveCollaboratedProject();
        dialog.show(fm, "DialogShareRemoveCollaboratedProject");
    }

    private void showRemoveProjectDialog(n fm)
    {
        DialogRemoveProject dialog = new DialogRemoveProject();
        dialog.show(fm, "DialogRemoveProject");
    }

    private void showRenameProjectDialog(n fm)
    {
        DialogRenameProject dialog = new DialogRenameProject();
        dialog.show(fm, "DialogRenameProject");
    }
}
