/*
 * Confirms that the user leaves a project shared with them, passing the host
 * RemoteProjectListActivity's selected project to removeCurrentSharedProject.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class DialogShareRemoveCollaboratedProject extends DialogFragment {
    public DialogShareRemoveCollaboratedProject() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_remove_collaborated_project, container);

        view.findViewById(R.id.btnYes).setOnClickListener(v -> {
            FragmentActivity parentActivity = getActivity();

            // The project is read from the activity at tap time, so whatever is selected at that
            // moment is the one passed. Under any other host, yes only closes the dialog.
            if (parentActivity instanceof RemoteProjectListActivity) {
                ((RemoteProjectListActivity) parentActivity).removeCurrentSharedProject(((RemoteProjectListActivity) getActivity()).getSelectedProject());
            }

            dismiss();
        });

        view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());

        return view;
    }
}
