/*
 * Shows the editor settings as a PreferenceFragment placed in the activity's content view. The
 * activity passes its intent extras to the fragment as arguments. The fragment loads
 * preferences_editor, opens custom dialogs for the font size and font family entries, and removes
 * entries that do not apply. Code completion is removed when the Validator check is false, and
 * special editing and autosave interval are removed when the place argument equals
 * Constant.PLACE_REMOTE. The up button acts as back.
 */
package dorberix.verbtexpro.frontend;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.frontend.dialog.DialogFontSize;
import dorberix.verbtexpro.frontend.dialog.DialogFontStyle;
import dorberix.verbtexpro.frontend.preferences.PreferencesBaseActivity;

/**
 * @brief Preferences activity for the editor.
 *
 */
public class EditorPreferencesActivity extends PreferencesBaseActivity {

    //-----------------
    // public methods
    //-----------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.a_2 actionbar = getSupportActionBar();
        actionbar.b(true);
        actionbar.a(true);

        // The fragment is created only on first creation; after a recreation the fragment manager
        // restores the one already in android.R.id.content.
        if (savedInstanceState == null) {
            PreferenceFragment frag = new EditorPreferenceFragment();
            // The extras, including any "place" string, become the fragment's arguments, which are
            // read at the end of its onCreate.
            frag.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //------------------
    // inner classes
    //------------------

    /**
     * @brief Preference fragment for the editor preferences.
     *
     */
    public static class EditorPreferenceFragment extends PreferenceFragment {

        //-----------------------
        // private methods
        //-----------------------

        private float getFontSize() {
            // Reads the saved size from the default shared preferences under the same key as the
            // clicked preference, falling back to 16.0 when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("prefFontSize", 16.0F);
        }

        private int getFontStyle() {
            // Uses the font family preference's key and returns 1 when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("prefFontFamily", 1);
        }

        private void showFontSizeDialog() {
            DialogFontSize dialog = new DialogFontSize();
            Bundle bundle = new Bundle();
            // The dialog receives the currently saved size under the key "fontSize"; the style
            // dialog below gets "fontStyle" the same way.
            bundle.putFloat("fontSize", getFontSize());
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "dialog_font_size");
        }

        private void showFontStyleDialog() {
            DialogFontStyle dialog = new DialogFontStyle();
            Bundle bundle = new Bundle();
            bundle.putInt("fontStyle", getFontStyle());
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "dialog_font_style");
        }

        //---------------
        // public methods
        //---------------

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preferences must be loaded before findPreference is called, and each lookup
            // below relies on its key being present in preferences_editor.
            addPreferencesFromResource(R.xml.preferences_editor);

            getPreferenceScreen().findPreference("prefFontSize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showFontSizeDialog();
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            getPreferenceScreen().findPreference("prefFontFamily").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showFontStyleDialog();
                    return true;
                }
            });

            // When the Validator check is false, the code completion entry is removed from the
            // screen.
            if (!Validator.isVerbTeXPro()) {
                Preference prefEnableCodeCompletion = getPreferenceScreen().findPreference("prefEnableCodeCompletion");
                getPreferenceScreen().removePreference(prefEnableCodeCompletion);
            }

            Bundle args = getArguments();
            // With no arguments or no place, every entry stays; only the remote place removes the
            // two entries below.
            if (args != null) {
                String place = args.getString("place", null);
                if (place != null) {
                    if (place.equals(Constant.PLACE_REMOTE)) {
                        Preference prefEnableSpecialEditing = getPreferenceScreen().findPreference("prefEnableSpecialEditing");
                        getPreferenceScreen().removePreference(prefEnableSpecialEditing);

                        Preference prefAutosaveInterval = getPreferenceScreen().findPreference("prefAutosaveInterval");
                        getPreferenceScreen().removePreference(prefAutosaveInterval);
                    }
                }
            }
        }
    }

}
