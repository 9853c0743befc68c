/*
 * Drives the app's cloud mode through its real screens under Robolectric, against a CloudServer
 * that is started in a fresh temporary folder before each test and stopped after it. The static
 * helpers account, as, project, share and serverProjects arrange or read server state directly
 * through Remote.getInstance. openCloud, tab, loginClick, list and handle click through the
 * launcher, the login and register tabs and the project list as a user would. Background work is
 * awaited with waitFor, which idles the main looper and polls a condition. toast captures the
 * message an action shows by comparing toast counts before and after it.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.AddShareData;
import dorberix.verbtex.backend.model.ChangeProjectData;
import dorberix.verbtex.backend.model.CreateProjectData;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.domain.ProjectState;
import dorberix.verbtex.domain.remote.RemoteProject;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;
import server.CloudServer;

/** Cloud mode from the launcher's Cloud button against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Shared by every account that account() registers, and typed by as(), login() and the
     * register tab; its seven characters pass the four-character minimum the register screen
     * checks.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Each test gets its own folder tree, so server data never carries over; newFolder is also
     * called when a test restarts the server.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // A zero enrol interval lets a test register several accounts back to back;
        // accountStatusesShowTheClientsMessages raises it to 60 s to get the wait message.
        server = CloudServer.start(tmp.newFolder());
        server.enrollIntervalMs = 0;
        // Must follow start, since it points the client's requests at this particular server
        // instance.
        CloudServer.pointClientAt(server);
    }

    @After
    public void stopServer() {
        // Stops whichever server the field holds last, including one a test restarted.
        server.stop();
    }

    // ================
    // Helpers
    // ================

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. Each pass first idles the main looper, so callbacks
        // posted by background work run before the condition is checked; a condition that turns
        // true on the third pass returns after about 40 ms.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        // Failing here, rather than returning, keeps a later assertion from running against a
        // state that never arrived.
        throw new AssertionError("timed out");
    }

    /** Runs action and returns the text of the toast it shows. */
    static String toast(Runnable action) throws InterruptedException {
        // The count is taken before the action, so a toast shown earlier cannot satisfy the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        // Returns the newest toast, which is the one the action raised once the count has gone up.
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id, Object... args) {
        // Resolves the app's own string resource with its format arguments, so expected texts
        // match exactly what the screens show.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static IRemote remote() {
        return Remote.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers through Remote, without the UI; the e-mail is derived from the name, and "0" is
     * the success status that every helper here asserts.
     */
    static void account(String name) throws Exception {
        RegisterData data = new RegisterData();
        data.username = name;
        data.email = name + "@example.org";
        data.password = data.passwordAgain = PASSWORD;
        data.acceptTerms = "true";
        assertEquals("0", remote().register(data).status);
    }

    /** Logs name in through Remote, as arranging the server's state needs. */
    static void as(String name) throws Exception {
        LoginData data = new LoginData();
        data.username = name;
        data.password = PASSWORD;
        assertEquals("0", remote().login(data).status);
    }

    /**
     * The new project belongs to whichever user last logged in through Remote; its id comes back
     * as a string and is parsed so share() can take it.
     */
    static long project(String name) throws Exception {
        CreateProjectData data = new CreateProjectData();
        data.name = name;
        data.lang = "en";
        return Long.parseLong(remote().addProject(data).newProjectId);
    }

    /**
     * Fails the test unless the server answers "0", so a refused share cannot go unnoticed while
     * arranging state.
     */
    private static void share(long project, String user, boolean readOnly) throws Exception {
        AddShareData data = new AddShareData();
        data.project = project;
        data.username = user;
        data.isReadOnly = readOnly;
        assertEquals("0", remote().addShare(data).status);
    }

    /** Names of the current user's own projects as the server keeps them. */
    private static List<String> serverProjects() throws Exception {
        List<String> names = new ArrayList<>();
        // Keeps the server's own order; tests compare it with the order in which projects were
        // created.
        for (ResourceData r : remote().getProjectList().resources) names.add(r.getName());
        return names;
    }

    /** The launcher's Cloud button, as the user taps it. */
    private static RemoteLoginRegisterActivity openCloud() {
        // Robolectric records the started intent but does not launch the activity, so it is taken
        // here and built by hand; getNextStartedActivity also removes it from the queue.
        VerbTexActivity launcher = AppTest.launcher();
        launcher.findViewById(R.id.btnRemote).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        RemoteLoginRegisterActivity screen = Robolectric.buildActivity(RemoteLoginRegisterActivity.class, next).setup().get();
        // Idling lets the screen's posted setup finish before a test touches its tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Fragment tab(RemoteLoginRegisterActivity screen, String tag) {
        ((android.widget.TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void type(Fragment f, int id, String text) {
        ((EditText) f.requireView().findViewById(id)).setText(text);
    }

    private static Runnable loginClick(RemoteLoginRegisterActivity screen, String name, String password) {
        // The fields are filled at once, but the click is returned as a Runnable so toast() can
        // count toasts before it happens.
        Fragment login = tab(screen, "tabLogin");
        type(login, R.id.tfUsername, name);
        type(login, R.id.tfPassword, password);
        return () -> login.requireView().findViewById(R.id.btnLogin).performClick();
    }

    /** Opens the cloud list that the login screen (or register tab) started. */
    private static RemoteProjectListActivity list(FragmentActivity screen) throws InterruptedException {
        // Login runs in the background, so the intent for the list may arrive late; the assertion
        // makes sure it opens the project list and not another screen.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RemoteProjectListActivity.class.getName(), next.getComponent().getClassName());
        RemoteProjectListActivity list = Robolectric.buildActivity(RemoteProjectListActivity.class, next).setup().get();
        // Either an adapter appears or the list closes; the second case covers a session the
        // server no longer knows.
        waitFor(() -> lv(list).getAdapter() != null || list.isFinishing());
        return list;
    }

    static RemoteProjectListActivity login(String name) throws InterruptedException {
        RemoteLoginRegisterActivity screen = openCloud();
        loginClick(screen, name, PASSWORD).run();
        return list(screen);
    }

    static ListView lv(RemoteProjectListActivity list) {
        return list.findViewById(R.id.lvProjects);
    }

    private static List<String> shown(RemoteProjectListActivity list) {
        List<String> rows = new ArrayList<>();
        // Each row's toString is the label as displayed, including the suffix for shared or
        // collaborated projects.
        for (int i = 0; i < lv(list).getCount(); i++) rows.add(lv(list).getItemAtPosition(i).toString());
        return rows;
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) throws InterruptedException {
        // Waits until the tag appears and times out otherwise, so this helper cannot be used to
        // check that a dialog stays closed.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Long-clicks row i and picks the action labelled actionId in DialogProjectHandleCloud. */
    private static void handle(RemoteProjectListActivity list, int i, int actionId) throws InterruptedException {
        // Calls the list's long-click listener directly with a null view; the position doubles as
        // the id.
        lv(list).getOnItemLongClickListener().onItemLongClick(lv(list), null, i, i);
        android.app.AlertDialog actions = (android.app.AlertDialog) dialog(list, "DialogProjectHandleCloud").getDialog();
        ListView items = actions.getListView();
        for (int k = 0; k < items.getCount(); k++) {
            // The action is found by its label, not by its place in the menu, because the menu
            // offers different actions for owned and collaborated projects.
            if (items.getItemAtPosition(k).equals(str(actionId))) {
                items.performItemClick(null, k, k);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails if the menu does not offer the action for this row.
        throw new AssertionError("no action " + str(actionId));
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
    }

    // ================
    // Jobs
    // ================

    @Test
    public void registerCreatesTheUserAndOpensTheCloudList() throws Exception {
        RemoteLoginRegisterActivity screen = openCloud();
        Fragment register = tab(screen, "tabRegister");
        Runnable submit = () -> {
            // The verification answer is the sum of the two Global numbers, typed fresh on every
            // submit from their current values.
            type(register, R.id.tfVerification, "" + (Global.number1 + Global.number2));
            register.requireView().findViewById(R.id.btnRegister).performClick();
        };
        type(register, R.id.tfUsername, "alice");
        type(register, R.id.tfPassword, PASSWORD);
        type(register, R.id.tfPasswordAgain, PASSWORD);
        type(register, R.id.tfEmail, "alice@example.org");
        ((CheckBox) register.requireView().findViewById(R.id.cbAcceptTerms)).setChecked(true);
        submit.run();
        RemoteProjectListActivity list = list(screen);
        // A newly registered user owns no projects, and the list stays open.
        assertTrue(shown(list).isEmpty());
        assertFalse(list.isFinishing());

        // The register fragment is still usable after the list opened; the password mismatch is
        // reported before the duplicate name is checked.
        type(register, R.id.tfUsername, "bobby");
        type(register, R.id.tfPasswordAgain, "other");
        assertEquals(str(R.string.passwordsDoNotMatch), toast(submit));
        type(register, R.id.tfUsername, "alice");
        type(register, R.id.tfPasswordAgain, PASSWORD);
        // With matching passwords, the name already taken by the first registration is refused.
        assertEquals(str(R.string.usernameAlreadyExists), toast(submit));
        // Neither refused attempt starts another screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void loginOpensTheListWrongPasswordIsRefusedAndAnExpiredSessionGoesBack() throws Exception {
        account("alice");
        RemoteLoginRegisterActivity screen = openCloud();
        // A wrong password only shows a toast and starts nothing.
        assertEquals(str(R.string.invalidUsernameAndOrPassword), toast(loginClick(screen, "alice", "wrong1")));
        assertNull(shadowOf(screen).getNextStartedActivity());

        loginClick(screen, "alice", PASSWORD).run();
        RemoteProjectListActivity list = list(screen);
        assertFalse(list.isFinishing());

        // A new server knows no session: its calls answer 90 and the list closes back to the login screen
        // without the error toast that other failures show.
        server.stop();
        // The restarted server has an empty folder, so the list's session is unknown to it.
        server = CloudServer.start(tmp.newFolder());
        CloudServer.pointClientAt(server);
        // Recording the count shows that closing on an unknown session does not add a toast.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(list).clickMenuItem(R.id.menuItemRefresh);
        waitFor(list::isFinishing);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void listShowsOwnAndSharedProjects() throws Exception {
        account("alice");
        account("bobby");
        // alice owns Thesis and Notes and shares Notes writable with bobby; bobby owns Paper and
        // shares it read-only with alice.
        as("alice");
        project("Thesis");
        long shared = project("Notes");
        share(shared, "bobby", false);
        as("bobby");
        share(project("Paper"), "alice", true);

        RemoteProjectListActivity list = login("alice");
        // Rows come in name order, Notes, Paper and Thesis, not in the order they were created,
        // with shared and read-only suffixes on the labels.
        assertEquals(List.of("Notes " + str(R.string.sharedInBraces), "Paper " + str(R.string.byReadOnlyInBraces, "bobby"), "Thesis"),
                shown(list));
        // Row 1 is bobby's Paper, which alice only collaborates on.
        assertEquals(ProjectState.Collaborated, ((RemoteProject) lv(list).getItemAtPosition(1)).getProjectState());
    }

    @Test
    public void createProjectsUpToTheFreeLimit() throws Exception {
        account("alice");
        RemoteProjectListActivity list = login("alice");
        // Each pass waits for the row count to reach i, so the next creation never overlaps the
        // previous one.
        for (int i = 1; i <= 4; i++) {
            ((EditText) list.findViewById(R.id.tfProjectNew)).setText("Project " + i);
            list.findViewById(R.id.btnProjectNew).performClick();
            // Copied into an effectively final local because the lambda cannot capture the loop
            // variable.
            int count = i;
            waitFor(() -> lv(list).getCount() == count);
        }
        assertEquals(List.of("Project 1", "Project 2", "Project 3", "Project 4"), serverProjects());

        ((EditText) list.findViewById(R.id.tfProjectNew)).setText("Project 5");
        list.findViewById(R.id.btnProjectNew).performClick();
        // The fifth project opens the limit dialog instead of being created, and the server still
        // holds four.
        assertNotNull(dialog(list, "DialogMaximumReached"));
        assertEquals(4, serverProjects().size());
    }

    @Test
    public void renameAndRemoveACloudProject() throws Exception {
        account("alice");
        as("alice");
        project("Thesis");
        RemoteProjectListActivity list = login("alice");

        // The only row, index 0, is Thesis.
        handle(list, 0, R.string.renameProject);
        DialogFragment rename = dialog(list, "DialogRenameProject");
        type(rename, R.id.etNewProjectName, "Dissertation");
        click(rename, R.id.btnOk);
        // The list shows the new name only after the server has accepted it.
        waitFor(() -> shown(list).equals(List.of("Dissertation")));
        assertEquals(List.of("Dissertation"), serverProjects());

        handle(list, 0, R.string.removeProject);
        click(dialog(list, "DialogRemoveProject"), R.id.btnYes);
        // Removal is confirmed with the Yes button, and the list empties once the server has
        // deleted the project.
        waitFor(() -> lv(list).getCount() == 0);
        assertTrue(serverProjects().isEmpty());
    }

    @Test
    public void shareUnshareAndLeaveASharedProject() throws Exception {
        account("alice");
        account("bobby");
        as("alice");
        long thesis = project("Thesis");
        RemoteProjectListActivity list = login("alice");
        // This row object is kept so its state can be checked after each share change without
        // reloading the list.
        RemoteProject project = (RemoteProject) lv(list).getItemAtPosition(0);

        handle(list, 0, R.string.addCollaborator);
        DialogFragment add = dialog(list, "DialogShareAddOwnedProject");
        type(add, R.id.etShareToUser, "bobby");
        assertEquals(str(R.string.projectIsNowSharedTo, "bobby"), toast(() -> click(add, R.id.btnAdd)));
        // Sharing updates the state of the project object already held by the list.
        assertEquals(ProjectState.Shared, project.getProjectState());

        handle(list, 0, R.string.removeCollaborator);
        DialogFragment remove = dialog(list, "DialogShareRemoveOwnedProject");
        assertEquals(str(R.string.projectIsNotSharedToAnymore, "bobby"), toast(() ->
                ((androidx.appcompat.app.AlertDialog) remove.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals(ProjectState.NotShared, project.getProjectState());

        // bobby leaves the project alice shares with him again.
        share(thesis, "bobby", false);
        RemoteProjectListActivity bobs = login("bobby");
        // bobby sees only the project shared with him, because he owns none.
        assertEquals(1, lv(bobs).getCount());
        handle(bobs, 0, R.string.removeShare);
        click(dialog(bobs, "DialogShareRemoveCollaboratedProject"), R.id.btnYes);
        waitFor(() -> lv(bobs).getCount() == 0);
        // Read through Remote after bobby's login, this shows that leaving also removes the share
        // on the server.
        assertTrue(remote().loadSharedProjectList().resources.isEmpty());

        // The menu has closed by the time the collaborators fail to load; the failure is still told.
        as("alice");
        // Long-clicks alice's row directly, because this check needs the menu's item list before
        // choosing.
        lv(list).getOnItemLongClickListener().onItemLongClick(lv(list), null, 0, 0);
        ListView items = ((android.app.AlertDialog) dialog(list, "DialogProjectHandleCloud").getDialog()).getListView();
        // Index 1 of an owned, shared project's menu is the remove-collaborator action.
        assertEquals(str(R.string.removeCollaborator), items.getItemAtPosition(1));
        // With the server stopped, loading the collaborators fails after the menu has closed.
        server.stop();
        assertEquals(str(R.string.errorNoInternetConnection), toast(() -> items.performItemClick(null, 1, 1)));
    }

    @Test
    public void copyALocalProjectIntoTheCloud() throws Exception {
        account("alice");
        // A local project lives in a folder under the app directory's local place, named after the
        // project.
        File local = new File(AppFile.getAppDir(RuntimeEnvironment.getApplication()), Constant.PLACE_LOCAL + "/Notes");
        new File(local, "chapters").mkdirs();
        // The main document inputs a file in a subfolder, so the copy has to carry nested paths.
        Files.writeString(new File(local, "document.tex").toPath(), "\\documentclass{article}\n\\begin{document}\n\\input{chapters/a}\n\\end{document}\n");
        Files.writeString(new File(local, "chapters/a.tex").toPath(), "Hello");
        RemoteProjectListActivity list = login("alice");

        shadowOf(list).clickMenuItem(R.id.menuItemImport);
        android.app.AlertDialog pick = (android.app.AlertDialog) dialog(list, "DialogCopyProjectToCloudMode").getDialog();
        // The picker lists local projects by folder name, and Notes is the only one.
        assertEquals("Notes", pick.getListView().getItemAtPosition(0));
        assertEquals(str(R.string.copyToRemoteModeSuccess), toast(() -> pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        waitFor(() -> shown(list).equals(List.of("Notes")));

        ChangeProjectData open = new ChangeProjectData();
        // Switching to the copied project through Remote lets its server-side files be listed.
        open.project = "" + ((RemoteProject) lv(list).getItemAtPosition(0)).getId();
        assertEquals("0", remote().switchProject(open).status);
        List<String> files = new ArrayList<>();
        for (ResourceData r : remote().getResources().resources) files.add(r.getName());
        // Both files arrive with forward-slash paths relative to the project, the main document
        // first.
        assertEquals(List.of("document.tex", "chapters/a.tex"), files);
    }

    // ================
    // Statuses the jobs rest on
    // ================

    @Test
    public void accountStatusesShowTheClientsMessages() throws Exception {
        // A 60 s enrol interval makes the server hold off a second registration that follows
        // carol's.
        server.enrollIntervalMs = 60_000;
        RemoteLoginRegisterActivity screen = openCloud();
        // An empty password is refused before any request, with the fill-in message.
        assertEquals(str(R.string.pleaseFillUsernameAndPassword), toast(loginClick(screen, "alice", "")));

        Fragment register = tab(screen, "tabRegister");
        Runnable submit = () -> {
            type(register, R.id.tfVerification, "" + (Global.number1 + Global.number2));
            register.requireView().findViewById(R.id.btnRegister).performClick();
        };
        type(register, R.id.tfUsername, "alice");
        type(register, R.id.tfPassword, PASSWORD);
        type(register, R.id.tfPasswordAgain, PASSWORD);
        type(register, R.id.tfEmail, "alice@example.org");
        // With the terms box unchecked, the form is refused before its other checks.
        assertEquals(str(R.string.pleaseAcceptTermsAndConditions), toast(submit));
        ((CheckBox) register.requireView().findViewById(R.id.cbAcceptTerms)).setChecked(true);
        // A three-character name fails the four-character minimum.
        type(register, R.id.tfUsername, "abc");
        assertEquals(str(R.string.usernameAndPasswordMustBe4CharactersLong), toast(submit));
        // carol is registered just before, so alice's attempt falls inside the enrol interval.
        account("carol");
        type(register, R.id.tfUsername, "alice");
        assertEquals(str(R.string.pleaseWait60Seconds), toast(submit));
        // None of the refusals starts the project list.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void projectChangesTheServerRefuses() throws Exception {
        account("alice");
        account("bobby");
        as("alice");
        project("Paper");
        // Thesis is shared with bobby so that he has a collaborated project to try changing.
        share(project("Thesis"), "bobby", false);

        RemoteProjectListActivity list = login("alice");
        ((EditText) list.findViewById(R.id.tfProjectNew)).setText("Thesis");
        // Creating a project with an existing name is refused with the duplicate-name message.
        assertEquals(str(R.string.projectWithNameAlreadyExists), toast(() -> list.findViewById(R.id.btnProjectNew).performClick()));
        // Row 0 is Paper in name order, so renaming it to Thesis collides with the other project.
        handle(list, 0, R.string.renameProject);
        DialogFragment rename = dialog(list, "DialogRenameProject");
        type(rename, R.id.etNewProjectName, "Thesis");
        assertEquals(str(R.string.projectWithNameAlreadyExists), toast(() -> click(rename, R.id.btnOk)));

        // A collaborator is offered rename and remove; the owner's project stays as it is.
        RemoteProjectListActivity bobs = login("bobby");
        // bobby's only row is alice's Thesis, and the menu still offers rename and remove for it.
        handle(bobs, 0, R.string.renameProject);
        DialogFragment bobsRename = dialog(bobs, "DialogRenameProject");
        type(bobsRename, R.id.etNewProjectName, "Mine");
        assertEquals(str(R.string.errorCouldntModifyProject), toast(() -> click(bobsRename, R.id.btnOk)));
        handle(bobs, 0, R.string.removeProject);
        DialogFragment remove = dialog(bobs, "DialogRemoveProject");
        assertEquals(str(R.string.errorCouldntModifyProject), toast(() -> click(remove, R.id.btnYes)));
        // The label still names the owner after both refused changes.
        assertEquals(List.of("Thesis " + str(R.string.byInBraces, "alice")), shown(bobs));
        as("alice");
        // as() logs alice in again through Remote, because bobby's login is the last one made.
        assertEquals(List.of("Paper", "Thesis"), serverProjects());
    }

    @Test
    public void shareStatusesShowTheClientsMessages() throws Exception {
        // Six accounts: alice shares with three, one more is added successfully, and one is turned
        // away at the limit.
        for (String user : new String[] {"alice", "bobby", "carol", "david", "emily", "frank"}) account(user);
        as("alice");
        long thesis = project("Thesis");
        // Thesis starts with three read-only collaborators.
        for (String user : new String[] {"bobby", "carol", "david"}) share(thesis, user, true);
        RemoteProjectListActivity list = login("alice");

        // Cases run in this order: an unknown user, the owner herself, an existing collaborator,
        // emily as the fourth collaborator, then frank after the limit is reached.
        String[][] cases = {
                {"nobody", str(R.string.errorUserDoesntExist)},
                {"alice", str(R.string.errorCantShareToYourself)},
                {"bobby", str(R.string.errorUserIsAlreadyCollaborator)},
                {"emily", str(R.string.projectIsNowSharedTo, "emily")},
                {"frank", str(R.string.errorMaximumCollaborationsReached)}};
        for (String[] c : cases) {
            handle(list, 0, R.string.addCollaborator);
            DialogFragment add = dialog(list, "DialogShareAddOwnedProject");
            type(add, R.id.etShareToUser, c[0]);
            assertEquals(c[1], toast(() -> click(add, R.id.btnAdd)));
            // Waiting for the dialog to close keeps dialog() from finding the previous case's
            // instance on the next pass.
            waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("DialogShareAddOwnedProject") == null);
        }
    }

    @Test
    public void importStatusesShowTheClientsMessages() throws Exception {
        account("alice");
        as("alice");
        // Thesis already exists on the server, so importing the local project of that name
        // collides.
        project("Thesis");
        File localDir = new File(AppFile.getAppDir(RuntimeEnvironment.getApplication()), Constant.PLACE_LOCAL);
        // A folder with no document.tex counts as an invalid project structure.
        new File(localDir, "Empty").mkdirs();
        for (String name : new String[] {"Notes", "Thesis"}) {
            new File(localDir, name).mkdirs();
            Files.writeString(new File(localDir, name + "/document.tex").toPath(), "\\documentclass{article}\n");
        }
        RemoteProjectListActivity list = login("alice");

        String[][] cases = {
                {"Thesis", str(R.string.copyToRemoteModeProjectAlreadyExists)},
                {"Empty", str(R.string.invalidProjectStructure)},
                {"Notes", str(R.string.youAreAllowedToCreate4Projects)}};
        for (String[] c : cases) {
            // The three extra projects bring alice to four just before Notes, so only Notes hits
            // the creation limit.
            if (c[0].equals("Notes")) {
                project("Paper");
                project("Essay");
                project("Slides");
            }
            shadowOf(list).clickMenuItem(R.id.menuItemImport);
            DialogFragment dialog = dialog(list, "DialogCopyProjectToCloudMode");
            android.app.AlertDialog pick = (android.app.AlertDialog) dialog.getDialog();
            for (int k = 0; k < pick.getListView().getCount(); k++) {
                // Picks the case's project by label, because the order in which the local folders
                // are listed is not fixed.
                if (pick.getListView().getItemAtPosition(k).equals(c[0])) pick.getListView().performItemClick(null, k, k);
            }
            assertEquals(c[1], toast(() -> pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
            // Waiting for the pick dialog to close lets the next case open a new one.
            waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("DialogCopyProjectToCloudMode") == null);
        }
        // The only projects are the one arranged before the list opened and the three added for
        // the last case; all three imports were refused.
        assertEquals(List.of("Thesis", "Paper", "Essay", "Slides"), serverProjects());
    }
}
