/*
 * Lets the user choose between the default and monospace fonts, with each list index mapped to
 * Constant.DIALOG_FONTSTYLE_STYLES, and saves the chosen value as prefFontFamily in the default
 * shared preferences. The current style is read from the fontStyle argument.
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
 * This dialog allows the user the select the font style to be used in the
 * editor window.
 *
 */
public class DialogFontStyle extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int fontstyle = getArguments().getInt("fontStyle");

        final String[] sizeValues = new String[]{getString(R.string.fontDefault), getString(R.string.fontMonospace)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontStyle);

        // Preselects the entry whose style value equals the current style; when none matches,
        // index 1 (monospace) stays checked.
        int radioIndex = 1;
        for (int i = 0; i < Constant.DIALOG_FONTSTYLE_STYLES.length; i++) {
            if (fontstyle == Constant.DIALOG_FONTSTYLE_STYLES[i]) {
                radioIndex = i;
                break;
            }
        }

        builder.setSingleChoiceItems(sizeValues, radioIndex, (dialog, which) -> {
            if (fontstyle != which) {
                Toast.makeText(getContext(), getString(R.string.setFontStyleTo, sizeValues[which]), Toast.LENGTH_SHORT).show();

                // The value stored is the style constant taken from the table, not the list index.
                int fontFamily = Constant.DIALOG_FONTSTYLE_STYLES[which];

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("prefFontFamily", fontFamily);
                edit.apply();
            }

            // Any tap on an entry closes the dialog, whether or not the preference was written.
            dismiss();
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismiss());

        Dialog dialog = builder.create();

        return dialog;
    }

}
