/*
 * Asks for a new project name and, if Validator.isValidProjectName accepts it, passes it to the
 * host ProjectListActivity's renameProject. Otherwise a toast states the rule with the bounds 2
 * and 48. Both the local and the cloud menus open this dialog, so the host must be a
 * ProjectListActivity.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.frontend.ProjectListActivity;

public class DialogRenameProject extends h
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_rename_project, container);

        getDialog().setTitle(R.string.renameProject);

        //Rename
        View btnOk = v.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Read through getView at click time, so the text as it stands at the tap is used.
                EditText etNewProjectName = (EditText) getView().findViewById(R.id.etNewProjectName);
                String new_project_name = etNewProjectName.getText().toString();

                // The bounds in the message are fixed here rather than read from Validator, so
                // they must be kept in step by hand.
                if (Validator.isValidProjectName(new_project_name))
                    ((ProjectListActivity) getActivity()).renameProject(new_project_name);
                else
                    Toast.makeText(getActivity(), String.format(getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong), 2, 48), Toast.LENGTH_SHORT).show();
                
                // Closes whether or not the name was accepted, so after an invalid entry the user
                // must open the dialog again.
                dismiss();
            }
        });

        //Cancel
        View btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        return v;
    }
}
