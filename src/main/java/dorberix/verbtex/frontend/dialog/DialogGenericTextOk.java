/*
 * Shows a message with an optional title and an OK button, taking both texts from the title and
 * message arguments.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * This dialog shows an Ok button with a message and an optional title.
 *
 */
public class DialogGenericTextOk extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_generic_text_ok, container);

        String title = null;
        // The fallback message applies only when no arguments bundle is given; a bundle without a
        // message key sets the message to null.
        String message = "Something happened.";

        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            message = arguments.getString("message");
        }

        TextView titleView = view.findViewById(R.id.tvTitle);
        // A missing title sets the view to GONE so it takes no space; a given title sets it back
        // to VISIBLE explicitly rather than relying on the layout.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        TextView textView = view.findViewById(R.id.tvMessage);
        textView.setText(message);

        Button button = view.findViewById(R.id.btnOk);
        button.setOnClickListener(v -> {
            // dismiss throws IllegalStateException when the fragment's state no longer allows it;
            // the click is then only logged.
            try {
                dismiss();
            } catch (IllegalStateException e) {
                logger.error("[onClick] Could not close dialog due to invalid state.");
            }
        });

        return view;
    }

}
