/*
 * Inflates a fixed warning layout, titles the dialog with the notification string when a dialog
 * window exists, and dismisses on OK.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;

public class DialogVerbnoxWarning extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_verbnox_warning, container);

        Dialog dialog = getDialog();

        // getDialog returns null when the fragment is not shown as a dialog, so the title is
        // skipped then.
        if (dialog != null) {
            dialog.setTitle(R.string.notification);
        }

        root.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());

        return root;
    }
}
