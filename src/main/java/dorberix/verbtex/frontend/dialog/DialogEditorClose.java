/*
 * Asks the user to confirm leaving the editor: yes closes the dialog and finishes the hosting
 * activity, and no only closes the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;

/**
 * This dialog is a confirmation prompt asking whether the user wants to exit
 * the editor or continue editing.
 *
 */
public class DialogEditorClose extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_editor_close, container);

        Button yesButton = (Button) view.findViewById(R.id.btnYes);
        yesButton.setOnClickListener(v -> {
            dismiss();
            // The activity is looked up after dismiss and checked for null, so finishing is
            // skipped when the fragment is no longer attached.
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });

        Button noButton = (Button) view.findViewById(R.id.btnNo);
        noButton.setOnClickListener(v -> dismiss());

        return view;
    }

}
