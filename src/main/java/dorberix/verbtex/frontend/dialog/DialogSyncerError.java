/*
 * Shows the last cloud syncer error stored in Global as three labelled lines (type, details,
 * suggested solution), each with its label in bold, plus an OK button that dismisses the dialog.
 * The suggestion is to relink for database, cloud structure, invalid access token and not-linked
 * errors, and to make contact for every other type. When no error is stored, the type shows as
 * General with empty details.
 */
package dorberix.verbtex.frontend.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.service.CloudSyncerError;

public class DialogSyncerError extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CloudSyncerError.Type type;
        final String syncerErrorDetails;
        // The contact suggestion is the default, and only the type check below replaces it.
        String syncerErrorSolution = getString(R.string.syncerErrorSolutionContact);

        if(Global.lastCloudSyncerError != null) {
            type = Global.lastCloudSyncerError.getType();
            syncerErrorDetails = Global.lastCloudSyncerError.getDescription();

            if(type == CloudSyncerError.Type.Database || type == CloudSyncerError.Type.CloudStructure || type == CloudSyncerError.Type.InvalidAccessToken || type == CloudSyncerError.Type.NotLinked)
                syncerErrorSolution = getString(R.string.syncerErrorSolutionRelink);
        } else {
            // With no recorded error, a placeholder type and empty details are used so the labels
            // still render.
            type = CloudSyncerError.Type.General;
            syncerErrorDetails = "";
        }

        View root = inflater.inflate(R.layout.dialog_syncer_error, container);

        // The text is the label, a space, then the type's string form; the bold span covers only
        // the label's characters, so for a 5-character label, indices 0 to 5 are bold and the
        // space and value are not.
        Spannable type_spnn = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorType), type));
        type_spnn.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorType).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The same label-plus-value pattern is used here, so the span length must track the label
        // string, not the full text.
        Spannable desc_spnn = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorDetails), syncerErrorDetails));
        desc_spnn.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorDetails).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Spannable rec_spnn = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorSolution), syncerErrorSolution));
        rec_spnn.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorSolution).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ((TextView)root.findViewById(R.id.tvSyncerErrorDesc)).setText(getString(R.string.syncerErrorDesc));
        ((TextView)root.findViewById(R.id.tvSyncerErrorType)).setText(type_spnn);
        ((TextView)root.findViewById(R.id.tvSyncerErrorDetails)).setText(desc_spnn);
        ((TextView)root.findViewById(R.id.tvSyncerErrorSolution)).setText(rec_spnn);

        // OK only dismisses; the stored error in Global is left as it is.
        root.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());

        return root;
    }
}
