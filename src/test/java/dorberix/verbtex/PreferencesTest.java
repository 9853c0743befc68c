/*
 * Tests the app preferences screen, reached from the launcher's Options item, and file logging
 * under Robolectric. follow is the shared step: it takes the next start request recorded for an
 * activity, checks the target class and builds that activity from the same intent. One test checks
 * that clicking preferences stores the keys the app reads, and that the editor's PDF command
 * offers the settings when offline compile is off and there is no network. The other drives the
 * logging dialog through enable, view, delete and reset. After each test, logging is set back to
 * logcat only, so file logging does not carry over into another test.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;

/** App preferences (from the launcher's Options and the editor's offline dialog) and file logging. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Default shared preferences of the Robolectric application, the same store the preference
     * screen writes to.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the started activity from the recorded intent, so it gets the extras it was given,
     * then idles so its posted startup work runs.
     */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Launcher -> Options -> the app preferences screen. */
    static PreferenceFragmentCompat openPreferences() {
        VerbTexActivity launcher = AppTest.launcher();
        // Idles before the menu click so the launcher's pending startup work has run.
        ShadowLooper.idleMainLooper();
        shadowOf(launcher).clickMenuItem(R.id.menuItemOptions);
        AppPreferencesActivity preferences = follow(launcher, AppPreferencesActivity.class);
        // The preference fragment is looked up as the content of android.R.id.content.
        return (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void optionsAndTheOfflineDialogOpenThePreferencesTheCodeReads() throws Exception {
        PreferenceFragmentCompat screen = openPreferences();
        // performClick toggles a checkbox preference; both start off, so one click each stores
        // true.
        screen.findPreference("prefIsOfflineCompilationEnabled").performClick();
        screen.findPreference("prefIsSimplePdfFilename").performClick();
        assertTrue(prefs().getBoolean("prefIsOfflineCompilationEnabled", false));
        assertTrue(prefs().getBoolean("prefIsSimplePdfFilename", false));
        // Engine and bibliography are already stored as "1" without being touched on the screen.
        assertEquals("1", prefs().getString("prefEngine", null));
        assertEquals("1", prefs().getString("prefBibliography", null));

        // Offline compile off and no network: the editor's PDF command offers the settings.
        screen.findPreference("prefIsOfflineCompilationEnabled").performClick();
        File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Local/paper");
        project.mkdirs();
        Files.writeString(new File(project, "main.tex").toPath(), "\\documentclass{article}\\begin{document}x\\end{document}");
        VerbTexActivity launcher = AppTest.launcher();
        launcher.findViewById(R.id.btnLocal).performClick();
        LocalProjectListActivity list = follow(launcher, LocalProjectListActivity.class);
        ListView projects = list.findViewById(R.id.lvProjects);
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, until the list shows rows.
        for (int i = 0; i < 500 && projects.getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // paper is the only project, so row 0 opens it.
        shadowOf(projects).performItemClick(0);
        LocalEditorActivity editor = follow(list, LocalEditorActivity.class);
        ConnectivityManager cm = (ConnectivityManager) editor.getSystemService(ConnectivityManager.class);
        // Reports a disconnected Wi-Fi network, so with offline compilation off the PDF command
        // has no way to compile and shows its dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        ShadowLooper.idleMainLooper();
        // The dialog's Settings button must lead to the preferences screen, which follow checks by
        // class name.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSettings).performClick();
        follow(editor, AppPreferencesActivity.class);
    }

    @After
    public void logToLogcatOnly() {
        // Runs after each test.
        LogManager.setConfig(new LogConfig(false));
    }

    @Test
    public void loggingDialogWritesViewsAndDeletesLogFiles() {
        PreferenceFragmentCompat screen = openPreferences();
        screen.findPreference("prefLogging").performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) screen.getParentFragmentManager().findFragmentByTag("DialogSettingsLogging");
        ((CheckBox) dialog.getView().findViewById(R.id.cbLogging)).setChecked(true);
        dialog.getView().findViewById(R.id.btnOk).performClick();
        // Checking the box and pressing OK stores prefIsFileLogEnabled as true.
        assertTrue(prefs().getBoolean("prefIsFileLogEnabled", false));

        // Any screen's start is logged; the file lands in the app folder.
        AppTest.launcher();
        File appDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File log = new File(appDir, "log_0.txt");
        // A new launcher start writes to log_0.txt in the external files folder, so the file must
        // be non-empty.
        assertTrue(log.length() > 0);

        screen.findPreference("prefLogging").performClick();
        ShadowLooper.idleMainLooper();
        dialog = (DialogFragment) screen.getParentFragmentManager().findFragmentByTag("DialogSettingsLogging");
        // Reopening the dialog shows the checkbox from the stored value.
        assertTrue(((CheckBox) dialog.getView().findViewById(R.id.cbLogging)).isChecked());
        dialog.getView().findViewById(R.id.btnView).performClick();
        // View is started through the application, so the request is read from the application's
        // shadow; it is a text/plain view of a content URI.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());

        dialog.getView().findViewById(R.id.btnDelete).performClick();
        assertFalse(log.exists());
        // Delete removes the file but leaves the dialog open.
        assertNotNull(dialog.getDialog());

        // Reset to defaults turns file logging off.
        screen.findPreference("prefCustomResetToDefaults").performClick();
        // Reset removes the key entirely, and a later launcher start writes no log file.
        assertFalse(prefs().contains("prefIsFileLogEnabled"));
        AppTest.launcher();
        assertFalse(log.exists());
    }
}
