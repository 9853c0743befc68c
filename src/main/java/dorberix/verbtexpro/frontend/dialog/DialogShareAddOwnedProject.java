/*
 * Collects a user name and a read-only flag and asks the host RemoteProjectListActivity to share
 * the selected project with that user. The name is trimmed but not otherwise checked here, and the
 * dialog closes after the call either way.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.frontend.remote.RemoteProjectListActivity;

public class DialogShareAddOwnedProject extends h
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_share_add_owned_project, container);

        getDialog().setTitle(R.string.shareProjectTo);

        //Add
        View btnOk = v.findViewById(R.id.btnAdd);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText etShareToUser = (EditText) getView().findViewById(R.id.etShareToUser);
                // Trimming drops leading and trailing blanks, e.g. " ana " becomes "ana"; an empty
                // result is still passed on.
                String userName = etShareToUser.getText().toString().trim();

                CheckBox cbReadOnly = (CheckBox) getView().findViewById(R.id.cbReadOnly);
                boolean isReadOnly = cbReadOnly.isChecked();

                ((RemoteProjectListActivity) getActivity()).shareSelectedProjectTo(userName, isReadOnly);

                // Closes as soon as the request is handed off, before any result is known.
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
