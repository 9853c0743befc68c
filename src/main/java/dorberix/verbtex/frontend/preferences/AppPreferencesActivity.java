/*
 * Builds the app settings screen: a preference fragment inflated from an XML resource, with
 * listeners that show the chosen engine or theme name, reset a fixed set of keys, and link or
 * unlink the Dropbox and Box syncers obtained through getInstance. The two cloud links exclude
 * each other: linking one is refused while the other is linked, and a folder location can change
 * only while its own service is unlinked. Dropbox linking spans a pause of the screen: the click
 * stores the flag linkToDropboxFromPreferences and starts authentication, and onResume consumes
 * the flag and calls authenticate. The hosting activity adds the fragment once, maps the up button
 * to back, and on the Box unlink callback clears the database and finishes.
 */
package dorberix.verbtex.frontend.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Network;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.dialog.DialogSettingsLogging;
import dorberix.verbtex.frontend.handler.ILinkToBoxHandler;
import dorberix.verbtex.frontend.handler.IUnlinkFromBoxHandler;
import dorberix.verbtex.service.BoxSyncer;
import dorberix.verbtex.service.DropboxV2Syncer;
import dorberix.verbtex.service.ISyncer;

/**
 * Settings screen for the engine, theme, logging, reset and Dropbox/Box links. It also
 * receives the Box link and unlink callbacks.
 */
public class AppPreferencesActivity extends BaseActivity implements ILinkToBoxHandler, IUnlinkFromBoxHandler {

    /**
     * Static so the nested fragment's log calls share the same tag.
     */
    private static final String TAG = "AppPreferencesActivity";

    /**
     * Holds every listener; the activity only hosts it and receives the Box callbacks.
     */
    public static class AppPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Called after a reset, an engine change or a theme change; if the fragment is detached,
         * getActivity returns null and only an error is logged.
         */
        private void closeActivity() {
            if (getActivity() != null) {
                getActivity().finish();
            }
            else {
                Log.e(TAG, "[closeActivity] Can't close activity. Activity is not available.");
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run before any findPreference call below, and each findPreference result is
            // used without a null check, so every key used here must exist in preferences_app.
            addPreferencesFromResource(R.xml.preferences_app);

            // Stored value to display name, filled from the string arrays below and read only by
            // the toast listeners.
            final Map<String, String> engineNameMap = new HashMap<>();
            final Map<String, String> themeNameMap = new HashMap<>();

            // Listeners capture this context for toasts, network checks, preference edits and the
            // database, so those steps do not depend on getActivity.
            final Context appContext = VerbTexApplication.getAppContext();

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

            // The link state of each service is read from these objects through isLinked, both
            // when titles are set and inside the click listeners.
            final ISyncer dropboxSyncer = DropboxV2Syncer.getInstance(appContext);
            final ISyncer boxSyncer = BoxSyncer.getInstance(appContext);

            // File logging is set in its own dialog.
            findPreference("prefLogging").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new DialogSettingsLogging().show(getParentFragmentManager(), "DialogSettingsLogging");
                    return true;
                }
            });

            // Add listener for reset option
            Preference preference = findPreference("prefCustomResetToDefaults");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reset touches only the engine, theme and logging keys. Cloud
                    // locations and link state are kept. Removed keys fall back to whatever
                    // default each reader passes.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                    editor.remove("prefEngine");
                    editor.remove("prefTheme");
                    editor.remove(Constant.PREF_IS_FILE_LOG_ENABLED);
                    editor.apply();
                    // File logging stops at once, as DialogSettingsLogging does when unchecked.
                    LogManager.setConfig(new LogConfig(false));
                    Toast.makeText(appContext, R.string.prefResultAllOptionWereReset, Toast.LENGTH_SHORT).show();
                    // finish only schedules the close, so the toast still shows after the screen
                    // is gone.
                    closeActivity();
                    return true;
                }
            });

            // Listener for engine
            String[] engineNames = getResources().getStringArray(R.array.engine);
            String[] engineValues = getResources().getStringArray(R.array.engineValues);

            // Pairs names and values by index, so both arrays must have the same length and order;
            // for example value index 1 maps to name index 1. A shorter values array throws
            // ArrayIndexOutOfBoundsException here.
            for (int i = 0; i < engineNames.length; i++) {
                engineNameMap.put(engineValues[i], engineNames[i]);
            }

            preference = findPreference("prefEngine");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Convert the new value to it's associated name and show it in a Toast for feedback to user
                    if (newValue instanceof String) {
                        // A value absent from the map makes get return null, and that null is what
                        // gets formatted into the message.
                        Toast.makeText(appContext, getString(R.string.prefResultEngine, engineNameMap.get(newValue)), Toast.LENGTH_SHORT).show();
                    }
                    closeActivity();
                    // Returning true lets the preference save the new value even though the
                    // activity was already told to finish in the same call.
                    return true;
                }
            });

            // Listener for theme
            String[] themeNames = getResources().getStringArray(R.array.theme);
            String[] themeValues = getResources().getStringArray(R.array.themeValues);

            for (int i = 0; i < themeNames.length; i++) {
                themeNameMap.put(themeValues[i], themeNames[i]);
            }

            preference = findPreference("prefTheme");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Convert the new value to it's associated name and show it in a Toast for feedback to user
                    if (newValue instanceof String) {
                        Toast.makeText(appContext, getString(R.string.prefResultTheme, themeNameMap.get(newValue)), Toast.LENGTH_SHORT).show();
                    }
                    closeActivity();
                    return true;
                }
            });

            // Link to Dropbox
            preference = findPreference("prefLinkToDropbox");
            // Aliases captured by all four cloud listeners; each link listener checks the other
            // service so only one can be linked at a time.
            final ISyncer dropboxSyncerFinal = dropboxSyncer;
            final ISyncer boxSyncerFinal = boxSyncer;

            // With no stored location, getString returns Constant.CHARACTER_EMPTY and the summary
            // from the XML resource stays.
            String dropboxLocation = preferences.getString("prefDropboxLocation", Constant.CHARACTER_EMPTY);
            if (dropboxLocation != null && !dropboxLocation.equals(Constant.CHARACTER_EMPTY)) {
                preference.setSummary(getString(R.string.prefDropboxLocationSummary, dropboxLocation));
            }

            // The title reflects link state at creation only; onResume switches it to the unlink
            // text after returning from authentication.
            preference.setTitle(dropboxSyncerFinal.isLinked() ? R.string.prefUnlinkFromDropbox : R.string.prefLinkToDropbox);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A detached fragment has no activity to hand to the syncer, so the click is
                    // consumed and nothing happens.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return true;
                    }

                    // The cast holds because onCreate below is where this fragment is added;
                    // hosting it in another activity would throw ClassCastException.
                    dropboxSyncerFinal.setPreferenceContext((AppPreferencesActivity) activity);

                    // Link path order: network check, then the Box exclusivity check, then the
                    // flag, then authentication; each failed check shows a toast and stops.
                    if (!dropboxSyncerFinal.isLinked()) {
                        if (!Network.isConnectionAvailable(appContext)) {
                            Toast.makeText(appContext, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        if (boxSyncerFinal.isLinked()) {
                            Toast.makeText(appContext, R.string.prefPleaseUnlinkFromBoxToLinkToDropbox, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        Log.d(TAG, "Link to Dropbox");
                        SharedPreferences.Editor editor = preferences.edit();
                        // Set before startAuthentication because onResume reads and removes this
                        // flag on return and only then calls authenticate; without it the resume
                        // is treated as coming from elsewhere and no link is completed.
                        editor.putBoolean("linkToDropboxFromPreferences", true);
                        editor.apply();

                        // Dropbox is started with a null state, unlike Box below, which passes a
                        // random UUID.
                        dropboxSyncerFinal.startAuthentication(null);
                        return true;
                    }
                    else {
                        Log.d(TAG, "Unlink from Dropbox");
                        // Unlinking Dropbox also wipes all database data and resets the title
                        // right here; for Box that work lives in unlinkFromBox on the activity
                        // instead.
                        dropboxSyncerFinal.unlink();

                        new DatabaseManager(appContext).removeAll();
                        preference.setTitle(R.string.prefLinkToDropbox);
                        return true;
                    }
                }
            });

            preference = findPreference("prefDropboxLocation");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false rejects the edit, so the stored location can't change while
                    // Dropbox is linked.
                    if (dropboxSyncerFinal.isLinked()) {
                        Toast.makeText(appContext, R.string.prefPleaseUnlinkFromDropboxLocation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        // A null value is accepted without validation and without touching the
                        // link summary.
                        if (newValue == null) {
                            return true;
                        }

                        String location = newValue.toString();

                        // Only the trimSlash form is validated; the raw string as entered is what
                        // gets stored and shown in the link summary.
                        if (Validator.isValidFolderName(StringUtility.trimSlash(location))) {
                            Preference linkDropboxPreference = findPreference("prefLinkToDropbox");
                            // The summary is updated here because it belongs to the link
                            // preference, not to the location preference being edited.
                            linkDropboxPreference.setSummary(getString(R.string.prefDropboxLocationSummary, location));

                            return true;
                        }
                        else {
                            Toast.makeText(appContext, R.string.prefInvalidDropboxLocation, Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                }
            });

            // Link to Box
            preference = findPreference("prefLinkToBox");

            // Same rule as for Dropbox: an empty stored location leaves the XML summary in place.
            String boxLocation = preferences.getString("prefBoxLocation", Constant.CHARACTER_EMPTY);
            if (boxLocation != null && !boxLocation.equals(Constant.CHARACTER_EMPTY)) {
                preference.setSummary(getString(R.string.prefBoxLocationSummary, boxLocation));
            }

            preference.setTitle(boxSyncerFinal.isLinked() ? R.string.prefUnlinkFromBox : R.string.prefLinkToBox);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return true;
                    }

                    // Same cast as the Dropbox listener; the activity implements the Box link and
                    // unlink handler interfaces.
                    boxSyncerFinal.setPreferenceContext((AppPreferencesActivity) activity);

                    if (!boxSyncerFinal.isLinked()) {
                        if (!Network.isConnectionAvailable(appContext)) {
                            Toast.makeText(appContext, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // Mirrors the Dropbox listener: Box can't be linked while Dropbox is.
                        if (dropboxSyncerFinal.isLinked()) {
                            Toast.makeText(appContext, R.string.prefPleaseUnlinkFromDropboxToLinkToBox, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        Log.d(TAG, "Link to Box");
                        // Box requires a state value in the authorization request.
                        boxSyncerFinal.startAuthentication(UUID.randomUUID().toString());
                        return true;
                    }
                    else {
                        Log.d(TAG, "Unlink from Box");
                        // Unlike the Dropbox path, neither the title nor the database is touched
                        // here; clearing the database and closing the screen happen in
                        // unlinkFromBox below.
                        boxSyncerFinal.unlink();
                        return true;
                    }
                }
            });

            preference = findPreference("prefBoxLocation");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same rules as the Dropbox location: locked while linked, null accepted,
                    // otherwise validated on the trimSlash form.
                    if (boxSyncerFinal.isLinked()) {
                        Toast.makeText(appContext, R.string.prefPleaseUnlinkFromBoxLocation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        if (newValue == null) {
                            return true;
                        }

                        String location = newValue.toString();

                        if (Validator.isValidFolderName(StringUtility.trimSlash(location))) {
                            Preference linkBoxPreference = findPreference("prefLinkToBox");
                            linkBoxPreference.setSummary(getString(R.string.prefBoxLocationSummary, location));

                            return true;
                        }
                        else {
                            Toast.makeText(appContext, R.string.prefInvalidBoxLocation, Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                }
            });
        }

        @Override
        public void onResume() {
            // Runs on first display and again whenever the screen returns, including after an
            // authentication flow.
            super.onResume();

            Log.d(TAG, "Resuming");
            // Any exception from the syncers or the lookups is logged and swallowed, so the screen
            // stays open.
            try {
                Context appContext = VerbTexApplication.getAppContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                ISyncer dropboxSyncer = DropboxV2Syncer.getInstance(appContext);
                ISyncer boxSyncer = BoxSyncer.getInstance(appContext);

                // The flag is removed before authenticate so a later resume does not repeat the
                // call.
                if (preferences.getBoolean("linkToDropboxFromPreferences", false)) {
                    Log.i(TAG, "Link to dropbox from preferences.");

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("linkToDropboxFromPreferences");
                    editor.apply();

                    // Reached only when the preceding pause came from the Dropbox link click.
                    dropboxSyncer.authenticate();
                }
                else {
                    Log.i(TAG, "Coming from outside. Do not link to dropbox.");
                }

                // Titles are only switched to the unlink text here; the link text is set in
                // onCreatePreferences and by the Dropbox unlink click.
                if (dropboxSyncer.isLinked()) {
                    Preference preference = findPreference("prefLinkToDropbox");
                    preference.setTitle(R.string.prefUnlinkFromDropbox);
                }

                if (boxSyncer.isLinked()) {
                    Preference preference = findPreference("prefLinkToBox");
                    preference.setTitle(R.string.prefUnlinkFromBox);
                }
            } catch (Exception e) {
                Log.e(TAG, "[onResume] Could not authenticate");
            }
        }
    }

    /**
     * Only logs; the Box title change comes from onResume when the screen returns.
     */
    @Override
    public void linkToBox() {
        Log.i(TAG, "Linked to Box");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the theme provides an action bar; a null here would throw.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            // Skipped on recreation because the fragment manager restores the existing fragment;
            // adding again would stack a second copy.
            PreferenceFragmentCompat preferenceFragment = new AppPreferenceFragment();
            // Intent extras are passed through as the fragment's arguments.
            preferenceFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored on the inherited field before the menu is inflated and initSpinner runs.
        this.menu = menu;

        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.menu_empty, menu);

        // Init spinner on menu
        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow behaves exactly like the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void unlinkFromBox() {
        Log.i(TAG, "Unlinked from Box");
        // Uses the activity as context to clear all stored data after a Box unlink, then closes
        // the screen.
        new DatabaseManager(this).removeAll();
        finish();
    }

}
