package dorberix.verbtexpro.frontend.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.VerbTexApplication;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.common.utility.Network;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.database.DatabaseManager;
import dorberix.verbtexpro.frontend.handler.ILinkToBoxHandler;
import dorberix.verbtexpro.frontend.handler.IUnlinkFromBoxHandler;
import dorberix.verbtexpro.service.BoxSyncer;
import dorberix.verbtexpro.service.DropboxV2Syncer;
import dorberix.verbtexpro.service.ISyncer;

/**
 * Settings screen for the storage location, engine, theme, reset and Dropbox/Box links. It also
 * receives the Box link and unlink callbacks.
 */
public class AppPreferencesActivity extends PreferencesBaseActivity implements ILinkToBoxHandler, IUnlinkFromBoxHandler {

    private static final String TAG = "AppPreferencesActivity";

    public static class AppPreferenceFragment extends PreferenceFragment {

        private void closeActivity() {
            if (getActivity() != null) {
                getActivity().finish();
            }
            else {
                Log.e(TAG, "[closeActivity] Can't close activity. Activity is not available.");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_app);

            final Map<String, String> engineNameMap = new HashMap<>();
            final Map<String, String> themeNameMap = new HashMap<>();

            final Context appContext = VerbTexApplication.getAppContext();
            final IFilesystem filesystem = new Filesystem(appContext);
            // Ends with a separator, so appending APP_NAME directly gives a valid path.
            final String defaultLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

            final ISyncer dropboxSyncer = DropboxV2Syncer.getInstance(appContext);
            final ISyncer boxSyncer = BoxSyncer.getInstance(appContext);

            // When external storage is flagged unavailable, the location preference is removed and
            // gets no listener.
            if (!preferences.getBoolean("prefIsExternalStorageAvailable", false)) {
                getPreferenceScreen().removePreference(getPreferenceManager().findPreference("prefExternalStorageLocation"));
            }
            else {
                Preference preference = findPreference("prefExternalStorageLocation");

                Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The storage location is locked while either cloud service is linked.
                        // Returning false rejects the change, so the stored value stays as it was.
                        if (dropboxSyncer.isLinked()) {
                            Toast.makeText(appContext, R.string.prefPleaseUnlinkFromDropboxRootFolder, Toast.LENGTH_LONG).show();
                            return false;
                        }
                        else if (boxSyncer.isLinked()) {
                            Toast.makeText(appContext, R.string.prefPleaseUnlinkFromBoxRootFolder, Toast.LENGTH_LONG).show();
                            return false;
                        }
                        else {
                            // A null value skips the root change but still returns true, so the
                            // preference is stored.
                            if (newValue != null) {
                                File folder = new File(newValue.toString());

                                // An unusable folder triggers mkdirs. mkdirs also returns false
                                // when the directory already exists, so an existing folder that
                                // cannot be read or written is rejected here too.
                                if (!folder.exists() || !folder.isDirectory() || !folder.canRead() || !folder.canWrite()) {
                                    if (!folder.mkdirs()) {
                                        // On rejection the message shows the previous location. A
                                        // separator is added only if the path lacks one, so
                                        // "/sdcard" and "/sdcard/" both become "/sdcard/" +
                                        // APP_NAME + "/".
                                        String previousLocation = preferences.getString("prefExternalStorageLocation", defaultLocation);
                                        Toast.makeText(appContext, getString(R.string.prefResultRootFolderLocation, previousLocation + (previousLocation.endsWith(File.separator) ? Constant.CHARACTER_EMPTY : File.separator) + Constant.APP_NAME + File.separator), Toast.LENGTH_SHORT).show();
                                        closeActivity();
                                        return false;
                                    }
                                }

                                // The app root is a subfolder named APP_NAME inside the chosen
                                // folder, not the chosen folder itself.
                                final File newRootFolder = new File(folder.getAbsolutePath() + File.separator + Constant.APP_NAME);

                                // The global root switches before the folder is prepared, so later
                                // file access uses the new location.
                                Global.setRootFolder(newRootFolder);
                                filesystem.prepareRootFolder(newRootFolder);

                                Toast.makeText(appContext, getString(R.string.prefResultRootFolderLocation, folder.getAbsolutePath() + (folder.getAbsolutePath().endsWith(File.separator) ? Constant.CHARACTER_EMPTY : File.separator) + Constant.APP_NAME + File.separator), Toast.LENGTH_SHORT).show();
                            }
                            // Every accepted change closes the screen, and the rejected mkdirs
                            // case above does too.
                            closeActivity();
                            return true;
                        }
                    }
                };

                preference.setOnPreferenceChangeListener(preferenceChangeListener);
            }

            // Add listener for reset option
            Preference preference = findPreference("prefCustomResetToDefaults");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reset touches only the location, engine, theme and logging keys. Cloud
                    // locations and link state are kept. Removed keys fall back to whatever
                    // default each reader passes.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                    editor.putString("prefExternalStorageLocation", defaultLocation);
                    // The in-memory root changes right away, even though apply() writes the
                    // location to disk asynchronously.
                    Global.setRootFolder(new File(defaultLocation + Constant.APP_NAME));
                    editor.remove("prefEngine");
                    editor.remove("prefTheme");
                    editor.remove("prefLogging");
                    editor.apply();
                    Toast.makeText(appContext, R.string.prefResultAllOptionWereReset, Toast.LENGTH_SHORT).show();
                    closeActivity();
                    return true;
                }
            });

            // Listener for engine
            String[] engineNames = getResources().getStringArray(R.array.engine);
            String[] engineValues = getResources().getStringArray(R.array.engineValues);

            // engine and engineValues are paired by index, so both arrays must keep the same
            // length and order.
            for (int i = 0; i < engineNames.length; i++) {
                engineNameMap.put(engineValues[i], engineNames[i]);
            }

            preference = findPreference("prefEngine");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Convert the new value to it's associated name and show it in a Toast for feedback to user
                    if (newValue instanceof String) {
                        // Looks up the display name by the stored value. A value missing from the
                        // map shows as null.
                        Toast.makeText(appContext, getString(R.string.prefResultEngine, engineNameMap.get(newValue)), Toast.LENGTH_SHORT).show();
                    }
                    closeActivity();
                    return true;
                }
            });

            // Listener for theme
            String[] themeNames = getResources().getStringArray(R.array.theme);
            String[] themeValues = getResources().getStringArray(R.array.themeValues);

            // theme and themeValues are paired by index, so both arrays must keep the same length
            // and order.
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
            final ISyncer dropboxSyncerFinal = dropboxSyncer;
            final ISyncer boxSyncerFinal = boxSyncer;

            String dropboxLocation = preferences.getString("prefDropboxLocation", Constant.CHARACTER_EMPTY);
            if (dropboxLocation != null && !dropboxLocation.equals(Constant.CHARACTER_EMPTY)) {
                preference.setSummary(getString(R.string.prefDropboxLocationSummary, dropboxLocation));
            }

            // The title reflects the link state at creation time. onResume switches it to "unlink"
            // once linking succeeds.
            preference.setTitle(dropboxSyncerFinal.isLinked() ? R.string.prefUnlinkFromDropbox : R.string.prefLinkToDropbox);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity activity = getActivity();
                    // If the fragment is detached, the click is consumed without any action.
                    if (activity == null) {
                        return true;
                    }

                    // The cast holds only while this fragment is hosted by AppPreferencesActivity,
                    // which is where onCreate adds it.
                    dropboxSyncerFinal.setPreferenceContext((AppPreferencesActivity) activity);

                    if (!dropboxSyncerFinal.isLinked()) {
                        // Linking needs a connection, and Dropbox and Box are never linked at the
                        // same time.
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
                        // This flag is persisted before authentication leaves the app. On return,
                        // onResume sees it and calls authenticate() to finish linking.
                        editor.putBoolean("linkToDropboxFromPreferences", true);
                        editor.apply();

                        dropboxSyncerFinal.startAuthentication();
                        return true;
                    }
                    else {
                        Log.d(TAG, "Unlink from Dropbox");
                        // Unlinking Dropbox clears the database here and resets the title at once.
                        // Box does its cleanup in unlinkFromBox instead.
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
                    // The cloud root location can only change while unlinked.
                    if (dropboxSyncerFinal.isLinked()) {
                        Toast.makeText(appContext, R.string.prefPleaseUnlinkFromDropboxLocation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        if (newValue == null) {
                            return true;
                        }

                        String location = newValue.toString();

                        // A valid location is copied into the link preference's summary so it is
                        // visible without opening this entry.
                        if (Validator.isValidCloudRootLocation(location)) {
                            Preference linkDropboxPreference = findPreference("prefLinkToDropbox");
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

                    boxSyncerFinal.setPreferenceContext((AppPreferencesActivity) activity);

                    // Box linking follows the same network and mutual-exclusion checks as Dropbox,
                    // but sets no resume flag.
                    if (!boxSyncerFinal.isLinked()) {
                        if (!Network.isConnectionAvailable(appContext)) {
                            Toast.makeText(appContext, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        if (dropboxSyncerFinal.isLinked()) {
                            Toast.makeText(appContext, R.string.prefPleaseUnlinkFromDropboxToLinkToBox, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        Log.d(TAG, "Link to Box");
                        boxSyncerFinal.startAuthentication();
                        return true;
                    }
                    else {
                        Log.d(TAG, "Unlink from Box");
                        boxSyncerFinal.unlink();
                        return true;
                    }
                }
            });

            preference = findPreference("prefBoxLocation");
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (boxSyncerFinal.isLinked()) {
                        Toast.makeText(appContext, R.string.prefPleaseUnlinkFromBoxLocation, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    else {
                        if (newValue == null) {
                            return true;
                        }

                        String location = newValue.toString();

                        if (Validator.isValidCloudRootLocation(location)) {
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
            super.onResume();

            Log.d(TAG, "Resuming");
            try {
                Context appContext = VerbTexApplication.getAppContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                ISyncer dropboxSyncer = DropboxV2Syncer.getInstance(appContext);
                ISyncer boxSyncer = BoxSyncer.getInstance(appContext);

                // The flag is removed before authenticate(). A later resume therefore never
                // retries, even if authenticate() throws.
                if (preferences.getBoolean("linkToDropboxFromPreferences", false)) {
                    Log.i(TAG, "Link to dropbox from preferences.");

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("linkToDropboxFromPreferences");
                    editor.apply();

                    dropboxSyncer.authenticate();
                }
                else {
                    Log.i(TAG, "Coming from outside. Do not link to dropbox.");
                }

                // Titles only switch to "unlink" here. Switching back happens in the unlink click
                // handlers.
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
     * Only logs; no state changes on a Box link.
     */
    @Override
    public void linkToBox() {
        Log.i(TAG, "Linked to Box");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            PreferenceFragment preferenceFragment = new AppPreferenceFragment();
            // Intent extras become the fragment's arguments.
            preferenceFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, preferenceFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before initSpinner, because the spinner methods do nothing while menu
        // is null.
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

        // The action bar home button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void unlinkFromBox() {
        Log.i(TAG, "Unlinked from Box");
        new DatabaseManager(this).removeAll();
        finish();
    }

}
