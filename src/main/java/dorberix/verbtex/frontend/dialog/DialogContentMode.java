/*
 * Shows a warning dialog whose message fills a template with the project name from the
 * newProjectName argument, and whose single button closes it.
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

public class DialogContentMode extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_mode, container);

        getDialog().setTitle(R.string.warning);

        // The app name is the fallback only when no arguments bundle exists; a bundle without the
        // newProjectName key makes getString return null, which replaces this fallback.
        String projectName = getString(R.string.app_name);
        Bundle arguments = getArguments();
        if (arguments != null) {
            projectName = arguments.getString("newProjectName");
        }

        TextView textView = view.findViewById(R.id.tvMessage);
        textView.setText(getString(R.string.warningContentModeTemplate, projectName));

        Button button = view.findViewById(R.id.btnOk);
        button.setOnClickListener(v -> {
            // dismiss throws IllegalStateException when the fragment's state no longer allows it;
            // the click is then only logged and the dialog stays open.
            try {
                dismiss();
            } catch (IllegalStateException e) {
                logger.error("[onClick] Could not close dialog due to invalid state.");
            }
        });

        return view;
    }

}
