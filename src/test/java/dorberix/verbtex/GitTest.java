/*
 * Drives the app's git features through its activities under Robolectric: cloning from the local
 * project list, the git screen opened from the editor's drawer button, and the git settings.
 * Projects live in the app directory's Local folder, and remotes are bare repositories made with
 * JGit in a temporary folder and addressed by file: URIs. Outcomes can appear only after later
 * main-looper work, so waitFor polls list lines, toasts and repository heads while idling the
 * looper. openGitScreen sets editor, git and gitIntent, which menu, lines, branchOption and commit
 * then use, so it must run first in any test that uses them.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.GitActivity;
import dorberix.verbtex.frontend.GitSettingsActivity;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.service.GitCredentials;
import dorberix.verbtex.service.GitUtility;

/** Git: clone from the local list, the git screen from the editor's git button, the git settings. */
@RunWith(RobolectricTestRunner.class)
public class GitTest {

    /**
     * Holds the bare remotes and the extra clones that play other users; it is emptied after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by openGitScreen; receives the git screen's result at the end of the editor test.
     */
    private ActivityController<LocalEditorActivity> editor;
    /**
     * The git screen under test, driven by menu, branchOption and commit.
     */
    private ActivityController<GitActivity> git;
    /**
     * Kept so the git screen's result can be delivered back to the editor for this same request.
     */
    private Intent gitIntent;

    /**
     * Checks the condition, idles the main looper and sleeps 20 ms, failing after 10 seconds; once
     * it holds, one more idle runs any UI work posted in response.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Project folder under the app directory, e.g. local("paper") is Local/paper; projects appear
     * in the list by these folder names.
     */
    static File local(String name) {
        return new File(AppFile.getAppDir(RuntimeEnvironment.getApplication()), "Local/" + name);
    }

    /**
     * Creates missing parent folders first, so a new project folder can be made by writing its
     * first file.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates an empty bare repository to act as a remote; close releases JGit's handle.
     */
    File bare(String name) throws Exception {
        File dir = new File(tmp.getRoot(), name);
        Git.init().setBare(true).setDirectory(dir).call().close();
        return dir;
    }

    /**
     * A file: URI, which is why remote lines are later matched by "origin  file:".
     */
    static String url(File dir) {
        return dir.toURI().toString();
    }

    /**
     * The adapter is set only once the project list has loaded, so its absence means not ready
     * yet.
     */
    static ListAdapter waitForList(ActivityController<LocalProjectListActivity> list) {
        ListView lv = list.get().findViewById(R.id.lvProjects);
        waitFor(() -> lv.getAdapter() != null);
        return lv.getAdapter();
    }

    /**
     * Returns null when no project has that name, so it can be polled until a clone shows up.
     */
    static ProjectBase listed(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ProjectBase) adapter.getItem(i)).getName().equals(name)) return (ProjectBase) adapter.getItem(i);
        return null;
    }

    /**
     * Idling first lets a pending fragment transaction attach the dialog, so it can be found by
     * tag; the tag is the assertion message when it is missing.
     */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs the work the click posted.
     */
    static void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the project from the local list in the editor and its git screen with the editor's git button. */
    void openGitScreen(String name) {
        // Goes the way a user does: list, project row, editor, drawer, git button.
        ActivityController<LocalProjectListActivity> list = Robolectric.buildActivity(LocalProjectListActivity.class).setup();
        ListAdapter adapter = waitForList(list);
        // Clicks every row with that name; the editor is then built from the activity the list
        // started.
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ProjectBase) adapter.getItem(i)).getName().equals(name))
                ((ListView) list.get().findViewById(R.id.lvProjects)).performItemClick(null, i, i);
        editor = Robolectric.buildActivity(LocalEditorActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        waitFor(() -> {
            Fragment f = editor.get().getSupportFragmentManager().findFragmentById(R.id.flRoot);
            return f instanceof EditorFragment && f.getView() != null;
        });
        // The home button opens the editor's drawer.
        shadowOf(editor.get()).clickMenuItem(android.R.id.home);
        // Opening the drawer binds its buttons.
        View button = editor.get().findViewById(R.id.btnGit);
        waitFor(button::hasOnClickListeners);
        button.performClick();
        // The git screen is started for a result, and this intent is kept to deliver that result
        // back later.
        gitIntent = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        assertEquals(GitActivity.class.getName(), gitIntent.getComponent().getClassName());
        git = Robolectric.buildActivity(GitActivity.class, gitIntent).setup();
    }

    void menu(int id) {
        shadowOf(git.get()).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One line per adapter item via toString, or empty when the list has no adapter yet.
     */
    String lines(int listId) {
        ListAdapter adapter = ((ListView) git.get().findViewById(listId)).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) text.append(adapter.getItem(i)).append('\n');
        return text.toString();
    }

    void waitForLine(int listId, String line) {
        waitFor(() -> lines(listId).contains(line));
    }

    /** Taps the branch in the branch list and the option (0 check out, 1 merge, 2 track, 3 remove). */
    void branchOption(String branch, int option) {
        ListView lv = git.get().findViewById(R.id.lvGitBranches);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i).toString().trim().replace("* ", "").startsWith(branch))
                lv.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects the success toast; the overload below takes another outcome, such as the conflict
     * error.
     */
    void commit(String message) {
        commit(message, R.string.git_commit_success);
    }

    /**
     * Fills message, author and email, then waits until the latest toast shows the expected text.
     */
    void commit(String message, int outcome) {
        menu(R.id.menuItemGitCommit);
        DialogFragment dialog = dialog(git.get(), "dialogGitCommit");
        type(dialog, R.id.etMessage, message);
        type(dialog, R.id.etAuthor, "Ada");
        type(dialog, R.id.etEmail, "ada@example.org");
        click(dialog, R.id.btnCommit);
        waitFor(() -> git.get().getString(outcome).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Short message of the commit a ref resolves to, or null when it does not resolve; "HEAD^2"
     * names a merge commit's second parent.
     */
    static String head(File repository, String ref) throws Exception {
        try (Git g = Git.open(repository)) {
            Repository r = g.getRepository();
            return r.resolve(ref) == null ? null : r.parseCommit(r.resolve(ref)).getShortMessage();
        }
    }

    @Test
    public void cloneFromTheProjectListMenu() throws Exception {
        // Gives the remote one commit, "first", made and pushed from a throwaway clone.
        File remote = bare("paper.git");
        File work = new File(tmp.getRoot(), "work");
        try (Git g = Git.cloneRepository().setURI(url(remote)).setDirectory(work).call()) {
            write(new File(work, "document.tex"), "\\section{Cloned}\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("first").setAuthor("Bo", "bo@example.org").call();
            g.push().call();
        }

        ActivityController<LocalProjectListActivity> list = Robolectric.buildActivity(LocalProjectListActivity.class).setup();
        waitForList(list);
        shadowOf(list.get()).clickMenuItem(R.id.menuItemGitClone);
        DialogFragment clone = dialog(list.get(), "dialogGitClone");
        type(clone, R.id.etGitClone, url(remote));
        click(clone, R.id.btnClone);

        // The cloned project appears under the remote's name without ".git".
        waitFor(() -> listed(waitForList(list), "paper") != null);
        assertTrue(listed(waitForList(list), "paper").isGit());
        assertEquals("\\section{Cloned}\n", read(new File(local("paper"), "document.tex")));
        // origin/master exists in the clone, so the project keeps its link to the remote.
        assertEquals("first", head(local("paper"), "origin/master"));
    }

    @Test
    public void gitScreenFromTheEditor() throws Exception {
        File remote = bare("shared.git");
        File tex = new File(local("paper"), "document.tex");
        write(tex, "one\n");
        openGitScreen("paper");
        // Opening the git screen on a plain folder creates a repository there.
        assertTrue(new File(local("paper"), ".git").isDirectory());
        // The first column shows the state: "?" untracked, "A" added, "M" modified and, in the
        // conflict test, "U" unmerged.
        waitForLine(R.id.lvGitChanges, "?  document.tex");

        menu(R.id.menuItemGitStageAll);
        waitForLine(R.id.lvGitChanges, "A  document.tex");
        commit("first");

        menu(R.id.menuItemGitAddRemote);
        DialogFragment addRemote = dialog(git.get(), "dialogGitAddRemote");
        type(addRemote, R.id.etRemoteUrl, url(remote));
        click(addRemote, R.id.btnAdd);
        waitForLine(R.id.lvGitRemotes, "origin  file:");

        // Pushes master and makes origin's master its upstream.
        branchOption("master", 2);
        click(dialog(git.get(), "DialogGitTrackBranch"), R.id.btnYes);
        waitForLine(R.id.lvGitBranches, "* master  \u21910 \u21930");
        assertEquals("first", head(remote, "master"));

        menu(R.id.menuItemGitAddBranch);
        DialogFragment addBranch = dialog(git.get(), "dialogGitAddBranch");
        type(addBranch, R.id.etNewBranch, "feature");
        click(addBranch, R.id.btnAdd);
        // A new branch is listed without the "*", so it is not checked out yet.
        waitForLine(R.id.lvGitBranches, "  feature");
        branchOption("feature", 0);
        waitForLine(R.id.lvGitBranches, "* feature");

        write(tex, "one\ntwo\n");
        // The diff dialog shows the working-tree change as an added "+two" line; it is dismissed
        // before staging.
        menu(R.id.menuItemGitDiff);
        TextView diff = dialog(git.get(), "dialogGitDiff").getView().findViewById(R.id.tvDiff);
        assertTrue(diff.getText().toString(), diff.getText().toString().contains("\n+two"));
        dialog(git.get(), "dialogGitDiff").dismiss();
        menu(R.id.menuItemGitStageAll);
        waitForLine(R.id.lvGitChanges, "M  document.tex");
        commit("two");

        // Checking out master again restores master's file content on disk.
        branchOption("master", 0);
        waitForLine(R.id.lvGitBranches, "* master");
        assertEquals("one\n", read(tex));
        // Option 1 merges feature into the current branch, master, which then points at "two".
        branchOption("feature", 1);
        waitFor(() -> "two".equals(headOrNull(local("paper"), "master")));
        assertEquals("one\ntwo\n", read(tex));

        // Undo from the changes list.
        write(tex, "spoilt\n");
        // Pausing and resuming reloads the changes list, which is how an edit made outside the
        // screen shows up.
        git.pause().resume();
        waitForLine(R.id.lvGitChanges, "M  document.tex");
        ((ListView) git.get().findViewById(R.id.lvGitChanges)).performItemClick(null, 0, 0);
        // Undo throws the working change away and restores the committed text.
        click(dialog(git.get(), "DialogGitUndo"), R.id.btnYes);
        assertEquals("one\ntwo\n", read(tex));

        menu(R.id.menuItemGitPush);
        // A plain push works now that master has an upstream.
        waitFor(() -> "two".equals(headOrNull(remote, "master")));

        // Someone else pushes; fetch shows master behind, pull brings the commit.
        File other = new File(tmp.getRoot(), "other");
        try (Git g = Git.cloneRepository().setURI(url(remote)).setDirectory(other).call()) {
            write(new File(other, "document.tex"), "one\ntwo\nthree\n");
            g.commit().setAll(true).setMessage("three").setAuthor("Bo", "bo@example.org").call();
            g.push().call();
        }
        menu(R.id.menuItemGitFetch);
        // Fetch only updates the counts: master is 1 behind and the file is unchanged until the
        // pull.
        waitForLine(R.id.lvGitBranches, "* master  \u21910 \u21931");
        menu(R.id.menuItemGitPull);
        waitFor(() -> "three".equals(headOrNull(local("paper"), "master")));
        assertEquals("one\ntwo\nthree\n", read(tex));

        // Back in the editor the project is reloaded from disk.
        menu(android.R.id.home);
        assertTrue(git.get().isFinishing());
        ShadowActivity shadowGit = shadowOf(git.get());
        assertEquals(1550, shadowGit.getResultCode());
        shadowOf(editor.get()).receiveResult(gitIntent, shadowGit.getResultCode(), shadowGit.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one\ntwo\nthree\n", ((DorberixEditor) editor.get().findViewById(R.id.mainTextArea)).getText().toString());
    }

    /**
     * Any exception counts as "not there yet", so it can be polled inside waitFor.
     */
    static String headOrNull(File repository, String ref) {
        try {
            return head(repository, ref);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void settingsKeepCredentialsEncryptedAndRemoveTheRepository() throws Exception {
        write(new File(local("thesis"), "document.tex"), "x\n");
        openGitScreen("thesis");
        menu(R.id.menuItemGitSettings);
        Intent intent = shadowOf(git.get()).getNextStartedActivity();
        assertEquals(GitSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("thesis", intent.getStringExtra("project"));

        ActivityController<GitSettingsActivity> settings = Robolectric.buildActivity(GitSettingsActivity.class, intent).setup();
        ((EditText) settings.get().findViewById(R.id.tfUsername)).setText("ada");
        ((EditText) settings.get().findViewById(R.id.tfPassword)).setText("s3cret");
        settings.get().findViewById(R.id.btnSave).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The username is stored as entered; the password is stored neither as plain text nor as
        // the Base64 of it, yet getCredentials returns it in plain text.
        assertEquals("ada", prefs.getString("prefGitUsernameEnc", null));
        String stored = prefs.getString("prefGitPasswordEnc", null);
        assertNotNull(stored);
        assertFalse(stored.contains("s3cret"));
        assertFalse(new String(android.util.Base64.decode(stored, android.util.Base64.DEFAULT), StandardCharsets.ISO_8859_1).contains("s3cret"));
        GitCredentials credentials = GitUtility.getCredentials(RuntimeEnvironment.getApplication());
        assertEquals("s3cret", credentials.getPassword());

        // A fresh settings screen fills both fields from what was saved.
        ActivityController<GitSettingsActivity> again = Robolectric.buildActivity(GitSettingsActivity.class, intent).setup();
        assertEquals("ada", ((EditText) again.get().findViewById(R.id.tfUsername)).getText().toString());
        assertEquals("s3cret", ((EditText) again.get().findViewById(R.id.tfPassword)).getText().toString());

        // Removing git deletes only the .git folder; the project files stay.
        again.get().findViewById(R.id.btnRemoveGit).performClick();
        click(dialog(again.get(), "dialogGitRemoveGit"), R.id.btnYes);
        assertFalse(new File(local("thesis"), ".git").exists());
        assertTrue(new File(local("thesis"), "document.tex").exists());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.git_remove_git_success), ShadowToast.getTextOfLatestToast());

        // Back on the git screen there is no repository left to show.
        git.pause().resume();
        assertTrue(git.get().isFinishing());
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void projectWithoutRepositoryGetsOneButNoDiffOrBranchBeforeTheFirstCommit() throws Exception {
        write(new File(local("draft"), "document.tex"), "x\n");
        openGitScreen("draft");
        assertTrue(new File(local("draft"), ".git").isDirectory());

        menu(R.id.menuItemGitDiff);
        // Before the first commit there is no HEAD, so diff shows an error toast instead of a
        // dialog.
        assertEquals(git.get().getString(R.string.git_diff_no_head_error), toast());

        menu(R.id.menuItemGitAddBranch);
        DialogFragment addBranch = dialog(git.get(), "dialogGitAddBranch");
        type(addBranch, R.id.etNewBranch, "feature");
        click(addBranch, R.id.btnAdd);
        // Adding a branch also needs a HEAD, so the request fails with a toast and no branch is
        // listed.
        waitFor(() -> git.get().getString(R.string.git_error_add_local_branch_no_head).equals(toast()));
        assertFalse(lines(R.id.lvGitBranches).contains("feature"));
    }

    @Test
    public void mergeConflictIsResolvedInTheMergeDialogThenCommitted() throws Exception {
        File dir = local("clash");
        File tex = new File(dir, "document.tex");
        // Both branches start from "base" and then change the same line, master to "mine" and
        // feature to "theirs", so merging them must conflict.
        try (Git g = Git.init().setDirectory(dir).call()) {
            write(tex, "base\n");
            g.add().addFilepattern(".").call();
            g.commit().setMessage("base").setAuthor("Bo", "bo@example.org").call();
            g.branchCreate().setName("feature").call();
            write(tex, "mine\n");
            g.commit().setAll(true).setMessage("mine").setAuthor("Bo", "bo@example.org").call();
            g.checkout().setName("feature").call();
            write(tex, "theirs\n");
            g.commit().setAll(true).setMessage("theirs").setAuthor("Bo", "bo@example.org").call();
            g.checkout().setName("master").call();
        }
        openGitScreen("clash");

        // The toast reports the number of conflicting files, here 1, and the file on disk gets
        // conflict markers.
        branchOption("feature", 1);
        waitFor(() -> git.get().getString(R.string.git_error_conflict, 1).equals(toast()));
        waitForLine(R.id.lvGitChanges, "U  document.tex");
        assertTrue(read(tex).startsWith("<<<<<<< "));

        // A commit while a file is still unmerged is refused with the conflict toast.
        commit("too early", R.string.git_error_commit_conflict);

        ((ListView) git.get().findViewById(R.id.lvGitChanges)).performItemClick(null, 0, 0);
        DialogFragment merge = dialog(git.get(), "DialogGitMerge");
        // In the merge dialog the next conflict is selected, the master side ("yours") chosen and
        // the result accepted, which writes "mine" and marks the file resolved.
        click(merge, R.id.btnNextConflict);
        click(merge, R.id.btnYours);
        click(merge, R.id.btnAccept);
        assertEquals("mine\n", read(tex));
        waitFor(() -> !lines(R.id.lvGitChanges).contains("U  document.tex"));

        commit("merged");
        // The commit is a merge: its second parent is feature's "theirs".
        assertEquals("merged", head(dir, "HEAD"));
        assertEquals("theirs", head(dir, "HEAD^2"));
    }

    @Test
    public void badRemoteReportsTheFailure() throws Exception {
        // No repository is ever made at this path, so every remote call to it fails.
        String missing = url(new File(tmp.getRoot(), "missing.git"));
        ActivityController<LocalProjectListActivity> list = Robolectric.buildActivity(LocalProjectListActivity.class).setup();
        waitForList(list);
        shadowOf(list.get()).clickMenuItem(R.id.menuItemGitClone);
        DialogFragment clone = dialog(list.get(), "dialogGitClone");
        type(clone, R.id.etGitClone, missing);
        click(clone, R.id.btnClone);
        waitFor(() -> list.get().getString(R.string.git_error_connection).equals(toast()));
        // A failed clone leaves no project folder behind.
        assertFalse(local("missing").exists());

        write(new File(local("lonely"), "document.tex"), "x\n");
        openGitScreen("lonely");
        menu(R.id.menuItemGitStageAll);
        waitForLine(R.id.lvGitChanges, "A  document.tex");
        commit("first");

        menu(R.id.menuItemGitAddRemote);
        DialogFragment addRemote = dialog(git.get(), "dialogGitAddRemote");
        type(addRemote, R.id.etRemoteUrl, missing);
        click(addRemote, R.id.btnAdd);
        waitForLine(R.id.lvGitRemotes, "origin  file:");
        // Setting the remote fetches from it.
        waitFor(() -> git.get().getString(R.string.git_error_connection).equals(toast()));

        // Each reset clears the previous toast, so the wait sees the new failure and not the
        // identical earlier one.
        ShadowToast.reset();
        menu(R.id.menuItemGitPush);
        waitFor(() -> git.get().getString(R.string.git_error_connection).equals(toast()));
        ShadowToast.reset();
        menu(R.id.menuItemGitPull);
        waitFor(() -> git.get().getString(R.string.git_error_connection).equals(toast()));
    }
}
