/*
 * Asks for a new project name and, if Validator accepts it, passes the name to the host
 * ProjectListActivity's renameProject.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.ProjectListActivity;

public class DialogRenameProject extends DialogFragment {
    public DialogRenameProject() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rename_project, container);

        view.findViewById(R.id.btnOk).setOnClickListener(v -> {
            EditText editText = (EditText) view.findViewById(R.id.etNewProjectName);
            // The text is not trimmed, so leading or trailing spaces reach both the validator and
            // the rename exactly as typed.
            String projectName = editText.getText().toString();
            boolean isValidProjectName = Validator.isValidProjectName(projectName);

            // An invalid name shows the length message, and the dialog closes just as it does for
            // a valid one, so the user must reopen it to try again.
            if (isValidProjectName) {
                FragmentActivity parentActivity = getActivity();

                // Any host other than ProjectListActivity makes OK a plain close.
                if (parentActivity instanceof ProjectListActivity) {
                    ((ProjectListActivity) parentActivity).renameProject(projectName);
                }
            } else {
                // The placeholder takes the same minimum length that Validator checks.
                Toast.makeText(getActivity(), String.format(getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong), Constant.MIN_PROJECTNAME_LENGTH), Toast.LENGTH_SHORT).show();
            }

            dismiss();
        });

        // Cancel closes without reading the field.
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        return view;
    }
}
