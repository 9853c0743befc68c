/*
 * Collects a user name and a read-only flag and asks the host RemoteProjectListActivity to share
 * its selected project with that user.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;

public class DialogShareAddOwnedProject extends DialogFragment {
    public DialogShareAddOwnedProject() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_add_owned_project, container);

        view.findViewById(R.id.btnAdd).setOnClickListener(v -> {
            EditText editUserToShareTo = (EditText) view.findViewById(R.id.etShareToUser);
            // Surrounding whitespace is trimmed, and an empty name is still passed on because
            // nothing here checks it.
            String userToShareTo = editUserToShareTo.getText().toString().trim();
            CheckBox checkReadOnly = (CheckBox) view.findViewById(R.id.cbReadOnly);
            boolean isReadOnly = checkReadOnly.isChecked();

            FragmentActivity parentActivity = getActivity();

            // Under any other host, add only closes the dialog; the dialog closes in both cases.
            if (parentActivity instanceof RemoteProjectListActivity) {
                ((RemoteProjectListActivity) parentActivity).shareSelectedProjectTo(userToShareTo, isReadOnly);
            }

            dismiss();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
        });

        return view;
    }
}
