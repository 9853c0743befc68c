/*
 * Shows the editor preference screen and adapts it to the caller. The activity forwards its intent
 * extras to EditorPreferenceFragment. The fragment loads the preference XML and opens font size
 * and font style dialogs seeded with the stored values. It also drops entries that do not apply:
 * code completion when the Pro check fails, and the autosave interval when the "place" argument is
 * remote.
 */
package dorberix.verbtex.frontend;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.dialog.DialogFontSize;
import dorberix.verbtex.frontend.dialog.DialogFontStyle;

public class EditorPreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation, which avoids stacking two.
        if (savedInstanceState == null) {
            PreferenceFragmentCompat preferenceFragment = new EditorPreferenceFragment();
            // The extras carry the "place" value the fragment reads; with no extras the arguments
            // are null and no entry is removed for the place.
            preferenceFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class EditorPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Reads the stored size from default shared preferences, 16 when nothing has been saved
         * yet.
         */
        private float getFontSize() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            return sharedPreferences.getFloat("prefFontSize", 16.f);
        }

        /**
         * Stored font family index, 1 when unset.
         */
        private int getFontStyle() {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            return sharedPreferences.getInt("prefFontFamily", 1);
        }

        /**
         * The current size is passed as the "fontSize" argument so the dialog opens at the saved
         * value; the style dialog below does the same with "fontStyle".
         */
        private void showFontSizeDialog() {
            DialogFragment fragment = new DialogFontSize();
            Bundle bundle = new Bundle();
            bundle.putFloat("fontSize", getFontSize());

            fragment.setArguments(bundle);
            fragment.show(getParentFragmentManager(), "dialog_font_size");
        }

        private void showFontStyleDialog() {
            DialogFragment fragment = new DialogFontStyle();
            Bundle bundle = new Bundle();
            bundle.putInt("fontStyle", getFontStyle());

            fragment.setArguments(bundle);
            fragment.show(getParentFragmentManager(), "dialog_font_style");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_editor);

            // Returning true marks the click as handled, so only the dialog appears.
            getPreferenceScreen().findPreference("prefFontSize").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showFontSizeDialog();

                            return true;
                        }
                    }
            );

            getPreferenceScreen().findPreference("prefFontFamily").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showFontStyleDialog();

                            return true;
                        }
                    }
            );

            // The code completion preference is taken off the screen unless Validator.isVerbTeXPro
            // is true.
            if (!Validator.isVerbTeXPro()) {
                getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("prefEnableCodeCompletion"));
            }

            Bundle args = getArguments();

            // Remove some preferences for Remote
            if (args != null) {
                // A missing key gives null, which leaves every preference in place.
                String place = args.getString("place", null);

                if (place != null && place.equals(Constant.PLACE_REMOTE)) {
                    // Remove preferences not required for remote
                    getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("prefAutosaveInterval"));
                }
            }
        }
    }
}
