/*
 * Exercises the app's Dropbox and Box synchronisation under Robolectric against cloud file stores
 * created per test in a temporary folder, whose files live under their root folders and which
 * CloudHosts is given keyed by API host name. The launch tests start the launcher, poll until
 * files have moved both ways, then drive the link and unlink preferences. syncRules instead runs
 * single passes straight through the ISyncer and compares the local and cloud trees. Syncer
 * singletons and the last recorded error are cleared before and after each test.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.dropbox.core.oauth.DbxCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import cloud.BoxFiles;
import cloud.CloudHosts;
import cloud.DropboxFiles;
import dorberix.verbtex.backend.task.local.SaveProjectLocalTask;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.database.DropboxSync;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.service.BoxSyncer;
import dorberix.verbtex.service.BoxTokens;
import dorberix.verbtex.service.BoxUtility;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.DropboxV2Syncer;
import dorberix.verbtex.service.ISyncer;

/** Dropbox, Box and sync errors: the app's SynchronizerService and syncers against stubs/cloud. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Gives each test a new folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudHosts hosts;
    private DropboxFiles dropbox;
    private BoxFiles box;

    @Before
    public void setUp() throws Exception {
        // These token strings match the ones the tests later store in the app through
        // signInToDropbox and BoxUtility.setTokens.
        dropbox = new DropboxFiles(tmp.newFolder("dropbox"), "dropbox-token");
        box = new BoxFiles(tmp.newFolder("box"), "box-access", "box-refresh");
        // Both host names of each service are mapped to the same store object.
        hosts = new CloudHosts(Map.of("api.dropboxapi.com", dropbox, "content.dropboxapi.com", dropbox,
                "api.box.com", box, "upload.box.com", box));
        forgetSyncers();
    }

    @After
    public void tearDown() throws Exception {
        hosts.close();
        forgetSyncers();
    }

    /** The syncers are one a process, but each test is a new application: none outlives its test. */
    private static void forgetSyncers() throws Exception {
        // set(null, null) writes a static field, since the instance argument is ignored. Clearing
        // lastCloudSyncerError keeps pass() from failing on an error left over from an earlier
        // test.
        for (String name : new String[] {"synchronizer", "sDbxClient"}) staticField(DropboxV2Syncer.class, name).set(null, null);
        staticField(BoxSyncer.class, "synchronizer").set(null, null);
        Global.lastCloudSyncerError = null;
    }

    /**
     * setAccessible lets set() write private fields; a renamed field makes getDeclaredField throw,
     * which fails setUp.
     */
    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Local projects are folders under Local/ in the app's external files dir; local("") is that
     * root itself.
     */
    private static File local(String path) {
        return new File(app().getExternalFilesDir(null), "Local/" + path);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Returns null instead of throwing for a missing file, so await conditions can compare with
     * equals before the file exists.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Polls up to 1000 rounds 20 ms apart (about 20 s), running the main looper each round so
     * posted callbacks are delivered; a last idle and assertion fail the test if the condition is
     * still false.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** What Dropbox's sign-in leaves behind: the credential DropboxV2Syncer.authenticate stores. */
    private static void signInToDropbox(String token) {
        // Long.MAX_VALUE as the expiry time means the credential never counts as expired; it is
        // stored under the preference key credential, which the unlink step checks is removed.
        DbxCredential credential = new DbxCredential(token, Long.MAX_VALUE, "refresh", "YOUR_DROPBOX_APP_KEY");
        PreferencesTest.prefs().edit().putString("credential", DbxCredential.Writer.writeToString(credential)).commit();
    }

    @Test
    public void linkedDropboxSyncsLocalProjectsBothWaysFromTheStart() throws Exception {
        write(local("paper/main.tex"), "local paper");
        write(new File(dropbox.root, "VerbTeX/notes/n.tex"), "cloud notes");
        signInToDropbox("dropbox-token");

        VerbTexActivity launcher = AppTest.launcher();
        File uploaded = new File(dropbox.root, "VerbTeX/paper/main.tex");
        // True only once both directions are done: the local project reached VerbTeX/ in the cloud
        // and the cloud-only project was copied into Local/.
        await(() -> "local paper".equals(read(uploaded)) && "cloud notes".equals(read(local("notes/n.tex"))));

        // The preferences show the link, and unlinking ends it.
        PreferenceFragmentCompat screen = PreferencesTest.openPreferences();
        // While linked, the preference's title is the unlink text, and clicking it removes the
        // stored credential.
        assertEquals(app().getString(R.string.prefUnlinkFromDropbox), screen.findPreference("prefLinkToDropbox").getTitle());
        screen.findPreference("prefLinkToDropbox").performClick();
        assertFalse(PreferencesTest.prefs().contains("credential"));
        // Linking again starts Dropbox's sign-in; back from it, the screen completes the link.
        screen.findPreference("prefLinkToDropbox").performClick();
        // The click only starts the sign-in activity; its outcome is reproduced by storing a
        // credential and building the preferences activity afresh, as on return.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.dropbox.core.android.AuthActivity", signIn.getComponent().getClassName());
        signInToDropbox("dropbox-token");
        AppPreferencesActivity back = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        screen = (PreferenceFragmentCompat) back.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(app().getString(R.string.prefUnlinkFromDropbox), screen.findPreference("prefLinkToDropbox").getTitle());
        assertFalse(PreferencesTest.prefs().contains("linkToDropboxFromPreferences"));
    }

    @Test
    public void revokedTokenShowsTheErrorIconAndWhy() throws Exception {
        write(local("paper/main.tex"), "local paper");
        signInToDropbox("dropbox-token");
        // After revoke the stored token is rejected, so the first sync fails and the launcher
        // gains the menuError item, which await polls for.
        dropbox.revoke();

        VerbTexActivity launcher = AppTest.launcher();
        await(() -> launcher.findViewById(R.id.menuError) != null);
        launcher.findViewById(R.id.menuError).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("DialogSyncerError");
        assertNotNull(dialog);
        String type = ((TextView) dialog.getView().findViewById(R.id.tvSyncerErrorType)).getText().toString();
        // The error dialog's three fields are checked in turn: the type, the details reported by
        // the service, and a solution ending in the relink advice.
        assertTrue(type, type.endsWith("InvalidAccessToken"));
        String details = ((TextView) dialog.getView().findViewById(R.id.tvSyncerErrorDetails)).getText().toString();
        assertTrue(details, details.contains("invalid_access_token"));
        String solution = ((TextView) dialog.getView().findViewById(R.id.tvSyncerErrorSolution)).getText().toString();
        assertTrue(solution.endsWith(app().getString(R.string.syncerErrorSolutionRelink)));
    }

    @Test
    public void linkedBoxSyncsLocalProjectsBothWaysFromTheStart() throws Exception {
        write(local("paper/main.tex"), "local paper");
        write(new File(box.root, "VerbTeX/notes/n.tex"), "cloud notes");
        BoxUtility.setTokens(new BoxTokens("box-access", "box-refresh"), app());

        AppTest.launcher();
        File uploaded = new File(box.root, "VerbTeX/paper/main.tex");
        await(() -> "local paper".equals(read(uploaded)) && "cloud notes".equals(read(local("notes/n.tex"))));
        // The first call refreshed the stored pair (a connection from stored tokens starts expired).
        assertEquals("access-1", BoxUtility.getTokens(app()).getAccessToken());

        PreferenceFragmentCompat screen = PreferencesTest.openPreferences();
        assertEquals(app().getString(R.string.prefUnlinkFromBox), screen.findPreference("prefLinkToBox").getTitle());
        screen.findPreference("prefLinkToBox").performClick();
        assertEquals(null, BoxUtility.getTokens(app()));
        // Linking again opens Box's sign-in page, which sends the browser back to this screen.
        screen.findPreference("prefLinkToBox").performClick();
        // The sign-in page is opened as a view intent; its redirect_uri plus a code must resolve
        // to AppPreferencesActivity, so the returning browser lands on this screen.
        Uri signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("account.box.com", signIn.getHost());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getQueryParameter("redirect_uri") + "?code=c"));
        assertEquals(AppPreferencesActivity.class.getName(),
                app().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
    }

    /** One pass as SynchronizerService runs it. */
    private static void pass() {
        // Root folder from the location preference, then credentials, then the sync itself; on
        // failure the assertion message carries the error's description.
        ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(app());
        syncer.setRootFolderLocation();
        syncer.authenticate();
        syncer.synchronize();
        assertTrue(Global.lastCloudSyncerError == null ? "" : Global.lastCloudSyncerError.getDescription(), Global.lastCloudSyncerError == null);
    }

    /** Saves a document of a local project as the editor does (SaveProjectLocalTask). */
    private static void save(String path, String text) throws Exception {
        File file = local(path);
        // The document's parent folder is its project, so saving paper/main.tex saves into the
        // project paper.
        ProjectBase project = new LocalProject(-1, file.getParentFile());
        Document document = new Document(-1, file.getAbsolutePath(), DocumentType.Tex);
        document.setText(text);
        project.addDocument(document);
        boolean[] saved = {false};
        // The callback ignores result and error and only marks completion, which await then waits
        // for while running the looper.
        new SaveProjectLocalTask(app()).start(new ProjectBase[] {project}, (result, e) -> saved[0] = true);
        await(() -> saved[0]);
    }

    /**
     * Flattens a folder into relative path to content, with "/" marking folders; TreeMap ordering
     * lets local and cloud maps be compared with equals, and a missing folder gives an empty map.
     */
    private static Map<String, String> tree(File folder, String prefix, Map<String, String> into) {
        File[] children = folder.listFiles();
        if (children != null) for (File child : children) {
            into.put(prefix + child.getName(), child.isDirectory() ? "/" : read(child));
            if (child.isDirectory()) tree(child, prefix + child.getName() + "/", into);
        }
        return into;
    }

    /** New, changed and deleted on each side, and the conflicts, then a pass brings both sides level. */
    private void syncRules(File cloudRoot) throws Exception {
        // Six files in three projects; after the pass the cloud holds them plus the folders paper,
        // notes and drafts: 6 + 3 = 9 entries.
        for (String name : new String[] {"paper/main.tex", "paper/old.tex", "paper/keep.tex", "paper/back.tex",
                "notes/n.tex", "drafts/d.tex"}) {
            write(local(name), name);
        }
        pass();
        Map<String, String> cloud = tree(cloudRoot, "", new TreeMap<>());
        assertEquals(tree(local(""), "", new TreeMap<>()), cloud);
        assertEquals(9, cloud.size());

        // Local edits to existing files go through save, the editor's route, while cloud-side
        // changes are written straight into cloudRoot.
        save("paper/main.tex", "main, changed here");
        write(local("paper/new.tex"), "new here");
        local("paper/old.tex").delete();
        write(new File(cloudRoot, "paper/keep.tex"), "keep, changed there");
        write(new File(cloudRoot, "paper/cloud.tex"), "new there");
        DropboxFiles.delete(new File(cloudRoot, "notes"));
        // Conflicts: changed on both sides; deleted there but changed here. This side wins both.
        save("drafts/d.tex", "d, changed here");
        write(new File(cloudRoot, "drafts/d.tex"), "d, changed there");
        save("paper/back.tex", "back, changed here");
        new File(cloudRoot, "paper/back.tex").delete();
        // Cloud edits get a modification time a minute ahead, so they read as newer than the last
        // pass; keep.tex, changed only there, must come down.
        for (File changed : new File[] {new File(cloudRoot, "paper/keep.tex"), new File(cloudRoot, "drafts/d.tex")}) {
            changed.setLastModified(System.currentTimeMillis() + 60_000);
        }
        pass();

        Map<String, String> here = tree(local(""), "", new TreeMap<>());
        assertEquals(here, tree(cloudRoot, "", new TreeMap<>()));
        assertEquals("main, changed here", here.get("paper/main.tex"));
        assertEquals("keep, changed there", here.get("paper/keep.tex"));
        assertEquals("new here", here.get("paper/new.tex"));
        assertEquals("new there", here.get("paper/cloud.tex"));
        assertEquals("d, changed here", here.get("drafts/d.tex"));
        assertEquals("back, changed here", here.get("paper/back.tex"));
        // old.tex deleted here and notes deleted there must be gone on both sides.
        assertFalse(here.containsKey("paper/old.tex") || here.containsKey("notes"));

        // The table keeps one synced row a path, so the next pass changes nothing.
        Map<String, String> rows = new TreeMap<>();
        // Every row of the sync table must be synced and not marked deleted, and their paths
        // without the leading slash must match exactly the entries of the local tree.
        for (DropboxSync row : new DatabaseManager(app()).getAll()) {
            assertTrue(row.isSynced() && !row.isDeletedLocally());
            rows.put(row.getPath().substring(1), here.get(row.getPath().substring(1)));
        }
        assertEquals(here, rows);
        // A further pass must change nothing: the cloud tree stays the same and keep.tex keeps its
        // local modification time, so it was not downloaded again.
        long keepModified = local("paper/keep.tex").lastModified();
        pass();
        assertEquals(here, tree(cloudRoot, "", new TreeMap<>()));
        assertEquals(keepModified, local("paper/keep.tex").lastModified());
    }

    @Test
    public void dropboxSyncRules() throws Exception {
        signInToDropbox("dropbox-token");
        // The Dropbox location is a slash-wrapped path and the Box one is relative; each test
        // points syncRules at the matching folder under the service root.
        PreferencesTest.prefs().edit().putString("prefDropboxLocation", "/Papers/").commit();
        syncRules(new File(dropbox.root, "Papers"));
    }

    @Test
    public void boxSyncRules() throws Exception {
        BoxUtility.setTokens(new BoxTokens("box-access", "box-refresh"), app());
        PreferencesTest.prefs().edit().putString("prefBoxLocation", "Apps/VerbTeX").commit();
        syncRules(new File(box.root, "Apps/VerbTeX"));
    }
}
