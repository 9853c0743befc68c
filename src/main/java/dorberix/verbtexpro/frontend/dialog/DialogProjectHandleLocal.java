/*
 * Shows the action menu for a local project: copy to cloud, rename or remove. setData must hand in
 * the host activity and the project before a tap, because the copy action passes both on to
 * DialogCopyProjectToRemoteMode. Rename and remove open dialogs that take no data from here.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.n;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.local.LocalProjectListActivity;

public class DialogProjectHandleLocal extends h
{
    /**
     * Both fields stay null until setData runs and are not written to saved state.
     */
    private LocalProjectListActivity context = null;
    private ProjectBase project = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String[] items = new String[]{getString(R.string.copyToRemoteMode), getString(R.string.renameProject), getString(R.string.removeProject)};

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The menu closes before dispatch. Actions are matched by label against items, so
                // index and array share one order.
                dismiss();

                n fm = getFragmentManager();

                // Without a fragment manager no follow-up dialog can be shown.
                if (fm == null)
                    return;

                if (items[which].equals(getString(R.string.copyToRemoteMode)))
                {
                    DialogCopyProjectToRemoteMode copy_dialog = new DialogCopyProjectToRemoteMode();
                    copy_dialog.setData(context, project);
                    copy_dialog.show(fm, "DialogCopyProjectToRemoteMode");
                }
                else if (items[which].equals(getString(R.string.renameProject)))
                {
                    dismiss();

                    DialogRenameProject add_file_dialog = new DialogRenameProject();
                    add_file_dialog.show(fm, "DialogRenameProject");
                }
                else if (items[which].equals(getString(R.string.removeProject)))
                {
                    dismiss();

                    DialogRemoveProject add_file_dialog = new DialogRemoveProject();
                    add_file_dialog.show(fm, "DialogRemoveProject");
                }
            }
        });

        return alert.create();
    }

    /**
     * Call before showing, so that the copy action has its context and project.
     */
    public void setData(LocalProjectListActivity context, ProjectBase project)
    {
        this.context = context;
        this.project = project;
    }
}
