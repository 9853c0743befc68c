/*
 * Tests the local project list screen under Robolectric. Each test writes project folders straight
 * into the app directory's "Local" folder, opens the list from the launcher's Local button, and
 * checks what the screen shows and does: listing, create, rename, remove, share, and the
 * free-version limits. All helpers share the `local` folder set in setUp. Projects must be on disk
 * before openList runs, because the list loads them when it starts; later disk changes need
 * refresh followed by waitFor. Most UI helpers idle the main looper after acting, so posted work,
 * toasts and dialog fragments settle before the assertions read them.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.eclipse.jgit.api.Git;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;

/** The local project list reached from the launcher's Local button, on project folders made here. */
@RunWith(RobolectricTestRunner.class)
public class LocalProjectsTest {

    /**
     * Folder that holds every project folder a test creates; setUp sets it again before each test.
     */
    private File local;

    @Before
    public void setUp() {
        local = new File(AppFile.getAppDir(RuntimeEnvironment.getApplication()), "Local");
        // mkdirs returns false when the folder already exists, so isDirectory also accepts an
        // existing folder; the assertion fails only when neither holds.
        assertTrue(local.mkdirs() || local.isDirectory());
    }

    /**
     * Creates project folder `name` under local and writes each listed file with the content "% "
     * plus its relative path. For example, "img/pic.png" becomes img/pic.png containing "%
     * img/pic.png". Returns the project folder.
     */
    private File project(String name, String... files) throws Exception {
        File dir = new File(local, name);
        for (String file : files) {
            File f = new File(dir, file);
            // Relative paths such as "sub/deep/x.tex" need their parent folders first, because
            // Files.write does not create them.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("% " + file).getBytes(StandardCharsets.UTF_8));
        }
        // Makes the folder also when no files are passed, so an empty project still exists on
        // disk.
        dir.mkdirs();
        return dir;
    }

    /** Launcher -> Local -> the list screen with the intent the launcher sent, once its list has loaded. */
    private LocalProjectListActivity openList() throws Exception {
        VerbTexActivity launcher = AppTest.launcher();
        launcher.findViewById(R.id.btnLocal).performClick();
        // The click only records the start request, so the list activity is built from that
        // recorded intent and gets whatever extras the launcher put on it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        LocalProjectListActivity list = Robolectric.buildActivity(LocalProjectListActivity.class, intent).setup().get();
        // Loading can finish after setup returns, so the helper polls until the list view has an
        // adapter rather than reading it at once.
        waitFor(() -> projects(list).getAdapter() != null);
        return list;
    }

    /**
     * Polls `condition` for up to 10 seconds. Each round first runs the pending main-looper tasks,
     * so results posted from other threads are delivered, and only then checks. It sleeps 20 ms
     * between rounds and fails with "timed out" at the deadline. Exceptions thrown by the
     * condition propagate to the test.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The deadline is checked after the condition, so a condition that turns true on the
            // last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static ListView projects(LocalProjectListActivity list) {
        return list.findViewById(R.id.lvProjects);
    }

    /**
     * Reads project names in adapter order, which the tests compare with the expected sort order.
     * Every item is cast to ProjectBase.
     */
    private static List<String> names(LocalProjectListActivity list) {
        ListAdapter adapter = projects(list).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((ProjectBase) adapter.getItem(i)).getName());
        return names;
    }

    /**
     * Text that is empty or full of spaces is passed through as is; the idle afterwards lets
     * toasts, dialogs and the updated list appear before the caller checks them.
     */
    private static void create(LocalProjectListActivity list, String name) {
        ((EditText) list.findViewById(R.id.tfProjectNew)).setText(name);
        list.findViewById(R.id.btnProjectNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending fragment transactions commit. It returns null when no fragment with
     * the tag is attached, which the tests use to assert that a dialog is absent.
     */
    private static DialogFragment dialog(LocalProjectListActivity list, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Long click on the row, then the action of DialogProjectHandleLocal (0 share, 1 rename, 2 remove). */
    private static void handle(LocalProjectListActivity list, String name, int action) {
        ListView lv = projects(list);
        // The position comes from the current adapter order; a name that is not listed gives -1.
        int pos = names(list).indexOf(name);
        // Calls the listener directly with a null row view and the position as the id, which is
        // enough for the handle dialog to appear.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
        AlertDialog menu = (AlertDialog) dialog(list, "DialogProjectHandleLocal").getDialog();
        // Clicks the dialog's item list by index, so the action numbers depend on the item order
        // of that menu.
        shadowOf(menu).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Refresh item of the list's own options menu. */
    private static void refresh(LocalProjectListActivity list) throws Exception {
        // Reads the Menu stored in the non-public "menu" field. The field is looked up on
        // BaseActivity, where it is declared, not on the list subclass. refresh does not idle, so
        // callers wait with waitFor.
        Field menu = dorberix.verbtex.frontend.BaseActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        // The list screen answers false for this item although it handles it (see onOptionsItemSelected).
        ((android.view.Menu) menu.get(list)).performIdentifierAction(R.id.menuItemRefresh, 0);
    }

    private static void click(LocalProjectListActivity list, String name) {
        ListView lv = projects(list);
        int pos = names(list).indexOf(name);
        // Item click with a null view and the position as the id; the idle lets any activity start
        // or dialog be recorded.
        lv.performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsProjectsSortedWithDocumentsResourcesAndGitAndRefreshes() throws Exception {
        // Only beta becomes a git repository, through JGit's init, and the returned Git handle is
        // closed at once.
        project("beta", "document.tex", "img/pic.png", "beta.pdf");
        Git.init().setDirectory(new File(local, "beta")).call().close();
        project("Alpha", "main.tex", "refs.bib");
        project("gamma", "notes.txt");
        // A loose .tex file directly in Local is not a folder and must not show up as a project.
        Files.write(new File(local, "loose.tex").toPath(), new byte[0]);

        LocalProjectListActivity list = openList();
        // Names sort ignoring case: plain code-point order would put "Alpha" first but would also
        // put "Delta" before "beta", which the refresh step below rules out.
        assertEquals(List.of("Alpha", "beta", "gamma"), names(list));
        ListAdapter adapter = projects(list).getAdapter();
        ProjectBase alpha = (ProjectBase) adapter.getItem(0), beta = (ProjectBase) adapter.getItem(1), gamma = (ProjectBase) adapter.getItem(2);
        // beta holds document.tex, img/pic.png and beta.pdf. Only the .tex counts as a document
        // and only the image as a resource, so the PDF named after the project appears in neither
        // list.
        assertEquals(List.of("document.tex"), beta.getMetaDocuments());
        assertEquals(List.of("img/pic.png"), beta.getMetaResources());
        assertTrue(beta.isGit() && beta.isValid());
        assertFalse(alpha.isGit());
        // gamma holds only notes.txt and is expected to be invalid, while beta, with a .tex, is
        // valid.
        assertFalse(gamma.isValid());
        android.view.View row = adapter.getView(0, null, projects(list));
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.tvProjectListItemName)).getText().toString());
        // The row built directly from the adapter joins Alpha's files with ", " in the order
        // main.tex, refs.bib, so the .bib appears in the row text.
        assertEquals("main.tex, refs.bib", ((TextView) row.findViewById(R.id.tvProjectListItemDocuments)).getText().toString());

        // Delta is written after the list has loaded, so it only appears after refresh; waitFor
        // then holds until the count reaches 4.
        project("Delta", "document.tex");
        refresh(list);
        waitFor(() -> projects(list).getAdapter().getCount() == 4);
        assertEquals(List.of("Alpha", "beta", "Delta", "gamma"), names(list));
    }

    @Test
    public void createMakesDocumentAndBibliographyFromTemplate() throws Exception {
        project("zeta", "document.tex");
        LocalProjectListActivity list = openList();

        create(list, "My Thesis");
        File created = new File(local, "My Thesis");
        // With no user template, document.tex holds exactly the built-in templateNewProject
        // string.
        assertEquals(list.getString(R.string.templateNewProject),
                new String(Files.readAllBytes(new File(created, "document.tex").toPath()), StandardCharsets.UTF_8));
        assertEquals(0, new File(created, "document.bib").length());
        // The created project is listed right after the click without waitFor, and the name with a
        // space is accepted and sorts before "zeta".
        assertEquals(List.of("My Thesis", "zeta"), names(list));

        // A user template in the Local folder replaces the built-in one.
        Files.write(new File(local, "project_template.tex").toPath(), "\\documentclass{book}".getBytes(StandardCharsets.UTF_8));
        create(list, "Book");
        assertEquals("\\documentclass{book}", new String(Files.readAllBytes(new File(local, "Book/document.tex").toPath()), StandardCharsets.UTF_8));
        assertEquals(List.of("Book", "My Thesis", "zeta"), names(list));
    }

    @Test
    public void invalidNamesAreRefusedWithTheCodesMessage() throws Exception {
        project("taken", "document.tex");
        LocalProjectListActivity list = openList();
        // One message, formatted with 2 as the minimum length, covers every rejected name below.
        String invalid = list.getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2);

        for (String name : new String[]{"", " a ", "a/b", "..", "x:y"}) {
            ShadowToast.reset();
            create(list, name);
            // The name is the assertion message, so a failure shows which input slipped through.
            assertEquals(name, invalid, ShadowToast.getTextOfLatestToast());
        }
        create(list, "taken");
        assertEquals(list.getString(R.string.projectWithNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        // Only "taken" is on disk, so none of the refused attempts created a folder.
        assertEquals(List.of("taken"), List.of(local.list()));
        assertEquals(List.of("taken"), names(list));

        // The rename dialog applies the same rule and leaves the folder as it was.
        handle(list, "taken", 1);
        DialogFragment rename = dialog(list, "DialogRenameProject");
        ((EditText) rename.getView().findViewById(R.id.etNewProjectName)).setText("a");
        ShadowToast.reset();
        rename.getView().findViewById(R.id.btnOk).performClick();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(local, "taken").isDirectory());
    }

    @Test
    public void renameMovesTheFolderAndDropsTheOldPdf() throws Exception {
        // draft.pdf carries the old project name; img/a.png checks that subfolders move along.
        project("draft", "document.tex", "draft.pdf", "img/a.png");
        project("other", "document.tex");
        LocalProjectListActivity list = openList();

        handle(list, "draft", 1);
        DialogFragment rename = dialog(list, "DialogRenameProject");
        ((EditText) rename.getView().findViewById(R.id.etNewProjectName)).setText("zfinal");
        rename.getView().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(local, "draft").exists());
        assertTrue(new File(local, "zfinal/document.tex").isFile());
        assertTrue(new File(local, "zfinal/img/a.png").isFile());
        // The PDF named after the old project is not present under the new name.
        assertFalse(new File(local, "zfinal/draft.pdf").exists());
        assertEquals(List.of("other", "zfinal"), names(list));
        // The adapter item now points at the new folder, not only at the new name; "zfinal" sorts
        // after "other", so it sits at index 1.
        assertEquals(new File(local, "zfinal"), ((LocalProject) projects(list).getAdapter().getItem(1)).getPath());
    }

    @Test
    public void removeDeletesTheFolderAfterConfirmation() throws Exception {
        project("old", "document.tex", "sub/deep/x.tex");
        project("keep", "document.tex");
        LocalProjectListActivity list = openList();

        handle(list, "old", 2);
        // Answering No leaves the folder in place, and the remove dialog is opened again through
        // the same long-click menu.
        dialog(list, "DialogRemoveProject").getView().findViewById(R.id.btnNo).performClick();
        assertTrue(new File(local, "old").isDirectory());

        handle(list, "old", 2);
        dialog(list, "DialogRemoveProject").getView().findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The yes answer removes the whole tree, including the nested sub/deep/x.tex.
        assertFalse(new File(local, "old").exists());
        assertTrue(new File(local, "keep").isDirectory());
        assertEquals(List.of("keep"), names(list));
    }

    @Test
    public void shareZipsTheProjectIntoTheCacheAndStartsAChooser() throws Exception {
        project("paper", "document.tex", "fig/plot.png");
        LocalProjectListActivity list = openList();

        // Action 0 shares. The result is an ACTION_CHOOSER that wraps an ACTION_SEND of type
        // application/zip, with a content URI from the app's file provider authority.
        handle(list, "paper", 0);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dorberix.verbtexpro.provider", uri.getAuthority());
        // The zip is written to the cache folder as the project name plus ".zip".
        assertTrue(new File(list.getCacheDir(), "paper.zip").isFile());

        List<String> entries = new ArrayList<>();
        try (InputStream in = list.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            // Reads the archive back through the content resolver, so the test uses the same URI a
            // receiving app would.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Entries are sorted because their order in the archive is not checked; the exact list
        // means no project-name prefix and no separate folder entries are expected.
        entries.sort(null);
        assertEquals(List.of("document.tex", "fig/plot.png"), entries);
    }

    /** Records the purchase call and otherwise is the app's BillingService (which answers unpaid). */
    static class RecordingBilling extends BillingService {
        int purchases;

        @Override
        public void startPurchase(android.app.Activity activity) {
            purchases++;
            super.startPurchase(activity);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void freeUserAtFourProjectsGetsMaximumReachedAndBuyingLeavesTheLimit() throws Exception {
        // Three projects exist before the list opens; creating p4 reaches four, which the free
        // version still allows.
        for (String name : new String[]{"p1", "p2", "p3"}) project(name, "document.tex");
        LocalProjectListActivity list = openList();
        RecordingBilling billing = new RecordingBilling();
        // instanceMap is a static field, so get(null) reads it. Putting the recording service
        // there makes the app's BillingService lookups return it until the finally block removes
        // it again, which keeps other tests unaffected.
        Field instances = Injector.class.getDeclaredField("instanceMap");
        instances.setAccessible(true);
        ((Map<Class<?>, Object>) instances.get(null)).put(BillingService.class, billing);
        try {
            create(list, "p4");
            assertNull(dialog(list, "DialogMaximumReached"));
            assertTrue(new File(local, "p4").isDirectory());

            create(list, "p5");
            // A fifth project is refused before any folder is made, and the dialog message is
            // formatted with the limit 4.
            assertFalse(new File(local, "p5").exists());
            DialogFragment max = dialog(list, "DialogMaximumReached");
            assertEquals(list.getString(R.string.errorMaximumReachedProjects, 4),
                    ((TextView) max.getView().findViewById(R.id.tvMessage)).getText().toString());
            max.getView().findViewById(R.id.btnBuyNow).performClick();
            assertEquals(1, billing.purchases);
            // Buy Now starts one purchase and closes the dialog; because the service still answers
            // unpaid, the next p5 attempt is refused again.
            assertNull(dialog(list, "DialogMaximumReached"));

            create(list, "p5");
            assertFalse(new File(local, "p5").exists());
            assertNotNull(dialog(list, "DialogMaximumReached"));
        } finally {
            ((Map<Class<?>, Object>) instances.get(null)).remove(BillingService.class);
        }
    }

    @Test
    public void openingChecksTheFreeLimitsThenStartsTheEditor() throws Exception {
        // big has three .tex files, over the per-project document limit of 2. fine has two .tex
        // files, one with an upper-case extension in a subfolder, plus three .bib files that do
        // not stop it from opening. empty has no .tex file at all.
        project("big", "a.tex", "b.tex", "c.tex", "refs.bib");
        project("fine", "a.tex", "sub/B.TEX", "refs.bib", "more.bib", "x.bib");
        project("empty", "readme.txt");
        // p4 brings the count to four projects, the free maximum, so opening is still allowed.
        project("p4", "document.tex");
        LocalProjectListActivity list = openList();

        click(list, "empty");
        // Clicking a project with no document starts nothing and shows no limit dialog.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull(dialog(list, "DialogMaximumReached"));

        click(list, "big");
        assertNull(shadowOf(list).getNextStartedActivity());
        DialogFragment max = dialog(list, "DialogMaximumReached");
        assertEquals(list.getString(R.string.errorMaximumReachedDocumentsPerProject, 2),
                ((TextView) max.getView().findViewById(R.id.tvMessage)).getText().toString());
        // Cancel closes the dialog before the next click, so a later lookup of the same tag finds
        // a newly shown dialog.
        max.getView().findViewById(R.id.btnCancel).performClick();

        click(list, "fine");
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(LocalEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the document limit 2 and the LocalProject itself as a serializable
        // extra.
        assertEquals(2, editor.getIntExtra("limit", -1));
        assertEquals(new File(local, "fine"), ((LocalProject) editor.getSerializableExtra("project")).getPath());

        // A fifth project on disk: after a refresh no project opens in the free version.
        project("p5", "document.tex");
        refresh(list);
        // With five projects on disk, the project limit is checked before the document limit, so
        // even "fine" is blocked and the message shows 4.
        waitFor(() -> projects(list).getAdapter().getCount() == 5);
        click(list, "fine");
        assertNull(shadowOf(list).getNextStartedActivity());
        max = dialog(list, "DialogMaximumReached");
        assertEquals(list.getString(R.string.errorMaximumReachedProjects, 4),
                ((TextView) max.getView().findViewById(R.id.tvMessage)).getText().toString());
    }
}
