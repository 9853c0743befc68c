/*
 * Builds a single-choice alert that lists the host activity's collaborators. Tapping a row stores
 * its index in the activity, and Remove asks the activity to unshare the selected project from the
 * collaborator at whatever index the activity currently holds. Cancel only dismisses the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

/**
 * Dialog to remove a collaborator from an owned shared project.
 */
public class DialogShareRemoveOwnedProject extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());

        builder.setTitle(R.string.removeCollaborator);

        // The host must be a RemoteProjectListActivity for this cast to succeed; if getActivity
        // returns null, the dialog has only the title and Cancel.
        RemoteProjectListActivity activity = (RemoteProjectListActivity) getActivity();

        if(activity != null) {
            // The array is sized from the collaborator list, so an empty list gives an empty
            // choice list while Remove is still offered.
            CharSequence[] collaboratorsArray = new CharSequence[activity.getCollaborators().size()];

            for (int i = 0; i < collaboratorsArray.length; i++) {
                // Each label is the collaborator's name, with the whitespace constant and the
                // read-only-in-braces string appended only when isReadOnly is set.
                collaboratorsArray[i] = activity.getCollaborators().get(i).getName() + (activity.getCollaborators().get(i).isReadOnly ? Constant.CHARACTER_WHITESPACE + getString(R.string.readOnlyInBraces) : Constant.CHARACTER_EMPTY);
            }

            // Row 0 is shown checked at first, but the activity's share index changes only when a
            // row is tapped.
            builder.setSingleChoiceItems(collaboratorsArray, 0, (dialogInterface, i) -> activity.setCurrentShareIndex(i));

            builder.setPositiveButton(R.string.remove, (dialogInterface, i) -> ((RemoteProjectListActivity) getActivity()).unshareSelectedProjectFrom(activity.getCurrentShareIndex()));
        }

        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismiss());

        return builder.create();
    }
}
