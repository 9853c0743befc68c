/*
 * Shows a fixed layout whose only wired button, with the id btnCrashedLastTimeOk, dismisses the
 * dialog; nothing is read or stored.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;

public class DialogMigrateDropboxPKCE extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dropbox_pkce, container);
        view.findViewById(R.id.btnCrashedLastTimeOk).setOnClickListener(v -> dismiss());
        return view;
    }
}
