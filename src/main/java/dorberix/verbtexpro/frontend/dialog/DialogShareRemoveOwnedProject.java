/*
 * Lists the collaborators stored on the host RemoteProjectListActivity as single choices and, on
 * Remove, asks the activity to unshare the project from the chosen entry. setCollaborators must
 * have filled the list before this dialog is created, as DialogProjectHandleCloud does after
 * loading the share list. The chosen index lives on the activity, through setCurrentShareIndex and
 * getCurrentShareIndex, not in this fragment.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.h;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.model.ShareData;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.frontend.remote.RemoteProjectListActivity;

public class DialogShareRemoveOwnedProject extends h
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.removeCollaborator);

        final RemoteProjectListActivity activity = (RemoteProjectListActivity) getActivity();
        // One label per collaborator in list order, so label i matches collaborator i.
        CharSequence[] items = new CharSequence[activity.getCollaborators().size()];

        // The label is the name, followed by a space and the readOnlyInBraces text when the entry
        // is read-only.
        for (int i = 0; i < items.length; ++i)
            items[i] = ((ShareData) activity.getCollaborators().get(i)).getName() + (((ShareData) activity.getCollaborators().get(i)).isReadOnly ? Constant.CHARACTER_WHITESPACE + getString(R.string.readOnlyInBraces) : Constant.CHARACTER_EMPTY);

        // Item 0 shows as checked from the start, but the activity's index changes only when the
        // user taps an item.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int selected_id)
            {
                activity.setCurrentShareIndex(selected_id);
            }
        });

        // The button closes the dialog by itself; only the cancel handler calls dismiss
        // explicitly.
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                ((RemoteProjectListActivity) getActivity()).unshareSelectedProjectFrom(activity.getCurrentShareIndex());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dismiss();
            }
        });

        return builder.create();
    }
}
