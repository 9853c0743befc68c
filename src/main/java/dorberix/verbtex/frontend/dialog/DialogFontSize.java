/*
 * Lets the user pick small, medium or large, with each list index mapped to
 * Constant.DIALOG_FONTSIZE_SIZES, and stores the chosen size under prefFontSize in the default
 * shared preferences. The current size comes from the fontSize argument, or 16 when there are no
 * arguments.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;

/**
 * This dialog allows the user the select a font size in the preferences.
 *
 */
public class DialogFontSize extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        float fontsize = 16;

        Bundle arguments = getArguments();
        if (arguments != null) {
            fontsize = getArguments().getFloat("fontSize");
        }

        final String[] sizeValues = new String[]{getString(R.string.small), getString(R.string.medium), getString(R.string.large)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontSize);

        // Preselects the entry whose size equals the current one; when none matches, index 1
        // (medium) stays checked. For example, a current size equal to DIALOG_FONTSIZE_SIZES[2]
        // checks "large".
        int radioIndex = 1;
        for (int i = 0; i < Constant.DIALOG_FONTSIZE_SIZES.length; i++) {
            if (fontsize == Constant.DIALOG_FONTSIZE_SIZES[i]) {
                radioIndex = i;
                break;
            }
        }

        // Copied into a final local so that the lambda can read it.
        final float currentFontSize = fontsize;
        builder.setSingleChoiceItems(sizeValues, radioIndex, (dialog, which) -> {
            // Tapping the size already in use skips both the toast and the preference write, but
            // the dialog still closes.
            if (currentFontSize != Constant.DIALOG_FONTSIZE_SIZES[which]) {
                Toast.makeText(getContext(), getString(R.string.setFontSizeTo, sizeValues[which]), Toast.LENGTH_SHORT).show();

                float fontSize = Constant.DIALOG_FONTSIZE_SIZES[which];

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putFloat("prefFontSize", fontSize);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                edit.apply();
            }

            dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismiss());

        Dialog dialog = builder.create();

        return dialog;
    }

}
