/*
 * Confirms removal of the project the host ProjectListActivity currently has, calling its
 * removeCurrentProject on yes.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.ProjectListActivity;

public class DialogRemoveProject extends DialogFragment {
    public DialogRemoveProject() {
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_remove_project, container);

        view.findViewById(R.id.btnYes).setOnClickListener(v -> {
            FragmentActivity parentActivity = getActivity();

            // A null or different host fails the instanceof check, so yes then only closes the
            // dialog.
            if (parentActivity instanceof ProjectListActivity) {
                ((ProjectListActivity) parentActivity).removeCurrentProject();
            }

            dismiss();
        });

        view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());

        return view;
    }
}
