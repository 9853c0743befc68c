/*
 * Shows a notice under a fixed title with an OK button whose only action is closing the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;

/**
 * This dialog is a message indicating the app crashed last time.
 *
 */
public class DialogCrashedLastTime extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_crashed_last_time, container);

        // The title is set on the dialog window rather than through the inflated layout.
        getDialog().setTitle(R.string.dialogCrashedLastTimeTitle);

        Button okButton = (Button) view.findViewById(R.id.btnCrashedLastTimeOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
