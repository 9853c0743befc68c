/*
 * Tests the cloud and local editors end to end under Robolectric, against a CloudServer that each
 * test starts on a fresh temporary folder and points the app's client at. The helpers drive the UI
 * as a user does: launcher, project list, editor, outline drawer and dialogs. Other helpers read
 * the server back through the same client that remote() returns, to check what was saved, added,
 * removed or built. The tests use waitFor to wait for conditions that background work makes true.
 * The jobs cover editing with a save conflict, documents up to a limit, PDFs built on the server
 * with their log, and feedback; the later tests cover the branches those jobs rest on.
 */
package dorberix.verbtex;

import static dorberix.verbtex.CloudTest.account;
import static dorberix.verbtex.CloudTest.as;
import static dorberix.verbtex.CloudTest.dialog;
import static dorberix.verbtex.CloudTest.login;
import static dorberix.verbtex.CloudTest.lv;
import static dorberix.verbtex.CloudTest.project;
import static dorberix.verbtex.CloudTest.remote;
import static dorberix.verbtex.CloudTest.str;
import static dorberix.verbtex.CloudTest.toast;
import static dorberix.verbtex.CloudTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbtex.backend.model.ChangeProjectData;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.backend.model.SaveData;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.EditorActivity;
import dorberix.verbtex.frontend.FeedbackActivity;
import dorberix.verbtex.frontend.LogActivity;
import dorberix.verbtex.frontend.LogVerbnoxActivity;
import dorberix.verbtex.frontend.PDFViewerActivity;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.fragment.remote.EditorRemoteFragment;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.frontend.remote.RemoteEditorActivity;
import dorberix.verbtex.frontend.remote.RemoteProjectListActivity;
import server.CloudServer;

/** The cloud editor, PDFs built on the server, the LaTeX log and feedback, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudEditorTest {

    /**
     * Gives each test its own folder for server data, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer server;
    private File serverData;

    @Before
    public void startServer() throws Exception {
        serverData = tmp.newFolder();
        // The client has to point at this server before any activity or remote() call runs, which
        // is why this happens in @Before.
        server = CloudServer.start(serverData);
        // Zero intervals let the server answer enroll and compile requests without waiting.
        server.enrollIntervalMs = 0;
        server.compileIntervalMs = 0;
        CloudServer.pointClientAt(server);
    }

    @After
    public void stopServer() {
        // Running in @After stops the server even when a test fails.
        server.stop();
    }

    // ================
    // Helpers
    // ================

    /** Waits until the editor activity shows its editor fragment (after the wait screen) or closes. */
    private static <T extends EditorActivity> T editor(Class<T> type, Intent intent) throws InterruptedException {
        // Checks that the intent targets the expected editor class before building it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T editor = Robolectric.buildActivity(type, intent).setup().get();
        // The editor shows a wait screen first; the wait also ends if the activity finishes, and
        // the next assert then turns that into a failure instead of a longer wait.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.flRoot) instanceof EditorFragment || editor.isFinishing());
        assertFalse(editor.isFinishing());
        return editor;
    }

    /** Taps row 0 of the cloud list and opens the editor it starts. */
    private static RemoteEditorActivity openCloud(RemoteProjectListActivity list) throws InterruptedException {
        // Clicks the first row; the intent the list starts is read from its shadow.
        lv(list).performItemClick(null, 0, 0);
        return editor(RemoteEditorActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** The local project name with the given files (path, text) on disk. */
    private static File localProject(String name, String... files) throws Exception {
        // Files go under the app directory's local place, where the local list looks for projects.
        // The varargs alternate path and text, so an odd count throws. Calling this again with the
        // same name writes into the same folder and overwrites files, which the last test uses to
        // grow a project.
        File dir = new File(AppFile.getAppDir(RuntimeEnvironment.getApplication()), Constant.PLACE_LOCAL + "/" + name);
        // i steps by 2; for example ("a.txt", "a", "b.txt", "b") writes two files, at i = 0 and at
        // i = 2.
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(dir, files[i]);
            // Creating the parents lets paths such as parts/greeting.txt work.
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), files[i + 1]);
        }
        return dir;
    }

    /** Launcher -> Local -> the list, once it shows the only project. */
    private static LocalProjectListActivity localList() throws InterruptedException {
        // The launcher has its terms accepted, so btnLocal starts the list at once.
        VerbTexActivity launcher = AppTest.launcher();
        launcher.findViewById(R.id.btnLocal).performClick();
        LocalProjectListActivity list = Robolectric.buildActivity(LocalProjectListActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView projects = list.findViewById(R.id.lvProjects);
        // Waits for the adapter and exactly one row, so there must be exactly one local project on
        // disk.
        waitFor(() -> projects.getAdapter() != null && projects.getCount() == 1);
        return list;
    }

    /** Taps the list's project and opens the editor it starts. */
    private static LocalEditorActivity openLocal(LocalProjectListActivity list) throws InterruptedException {
        ((ListView) list.findViewById(R.id.lvProjects)).performItemClick(null, 0, 0);
        // The list's click starts the editor; the intent is read back and opened as an activity.
        return editor(LocalEditorActivity.class, shadowOf(list).getNextStartedActivity());
    }

    private static EditorRemoteFragment fragment(RemoteEditorActivity editor) {
        // The cast holds only for cloud editors, and only after editor() has returned, when flRoot
        // holds the editor fragment.
        return (EditorRemoteFragment) editor.getSupportFragmentManager().findFragmentById(R.id.flRoot);
    }

    private static void type(EditorActivity editor, String text) {
        ((EditText) editor.findViewById(R.id.mainTextArea)).setText(text);
    }

    /** Opens the outline drawer with the toolbar's home button, as the user does. */
    private static void drawer(EditorActivity editor) {
        shadowOf(editor).clickMenuItem(android.R.id.home);
    }

    private static TextResult serverText(long document) throws Exception {
        TexTextData data = new TexTextData();
        // Document ids are sent as strings built from the numeric id.
        data.document = "" + document;
        return remote().loadText(data);
    }

    /** The project's documents as the server keeps them. */
    private static List<ResourceData> serverDocuments(long project) throws Exception {
        // Listing documents first switches the client to the project, so each call also changes
        // the client's current project.
        ChangeProjectData open = new ChangeProjectData();
        open.project = "" + project;
        remote().switchProject(open);
        return remote().getResources().resources;
    }

    private static List<String> serverNames(long project) throws Exception {
        List<String> names = new ArrayList<>();
        for (ResourceData r : serverDocuments(project)) names.add(r.getName());
        return names;
    }

    /** Saves text as a newer version of the document, as another device would. */
    private static void serverSave(long document, String text) throws Exception {
        TextData file = new TextData();
        file.id = "" + document;
        file.text = text;
        // Using the server's current timestamp marks this save as based on the latest version, and
        // status "0" is checked as success. The editor's copy is then older, which is how the
        // conflict tests bring up the merge dialog.
        file.timestamp = serverText(document).timestamp;
        SaveData data = new SaveData();
        data.files = new ArrayList<>(List.of(file));
        assertEquals("0", remote().save(data).status);
    }

    /** A button of DialogMergeResolve by its label (the dialog builds them without ids). */
    private static Button mergeButton(DialogFragment merge, int label) {
        // Depth-first walk over the dialog window's views with a stack, matching buttons by the
        // label text that str resolves.
        ArrayDeque<View> views = new ArrayDeque<>(List.of(merge.getDialog().getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.pop();
            if (v instanceof Button && ((Button) v).getText().toString().equals(str(label))) return (Button) v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no button " + str(label));
    }

    /** The outline's file rows: child 0 the name, child 1 the remove button. */
    private static List<ViewGroup> outline(EditorActivity editor) {
        // Only children that carry a tag count as file rows; all other children are skipped.
        ViewGroup outline = editor.findViewById(R.id.outline);
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 0; i < outline.getChildCount(); i++) {
            if (outline.getChildAt(i).getTag() != null) rows.add((ViewGroup) outline.getChildAt(i));
        }
        return rows;
    }

    /** Builds the PDF and opens the viewer the editor starts (no PDF app on this device), returning the PDF's text. */
    private static String buildAndView(EditorActivity editor) throws Exception {
        // With activity checks on, starting an intent that no activity resolves throws, as on a
        // device with no PDF app; the assertions below show that the editor then starts its own
        // viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        // The PDF is built on the server, so this waits until the editor has started some
        // activity.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(editor).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PDFViewerActivity shown = Robolectric.buildActivity(PDFViewerActivity.class, viewer).setup().get();
        // The one-page PDF gives the viewer's pager one item.
        assertEquals(1, ((ViewPager2) shown.findViewById(R.id.pdfView)).getAdapter().getItemCount());
        // PDFBox loads the file passed in the pdfFile extra and extracts its text;
        // try-with-resources closes the document.
        try (PDDocument pdf = Loader.loadPDF((File) viewer.getSerializableExtra("pdfFile"))) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    private static String maximumReached(FragmentActivity editor) throws InterruptedException {
        // Reads the limit dialog's message and then cancels it; idling the looper finishes the
        // dismissal before the test's next step.
        DialogFragment max = dialog(editor, "DialogMaximumReached");
        String message = ((TextView) max.requireView().findViewById(R.id.tvMessage)).getText().toString();
        max.requireView().findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    // ================
    // Jobs
    // ================

    @Test
    public void editAndSaveACloudDocumentAndResolveAConflict() throws Exception {
        // account and as set up the account whose session remote() uses; the new project's first
        // document is the one the editor opens with.
        account("alice");
        as("alice");
        long doc = serverDocuments(project("Thesis")).get(0).getId();
        RemoteEditorActivity editor = openCloud(login("alice"));
        EditText text = editor.findViewById(R.id.mainTextArea);
        assertEquals(serverText(doc).text, text.getText().toString());

        type(editor, "\\documentclass{article}\n\\begin{document}\nEdited\n\\end{document}\n");
        shadowOf(editor).clickMenuItem(R.id.menuItemSave);
        // isTextChanged turning false marks the end of the save.
        waitFor(() -> !fragment(editor).isTextChanged());
        assertEquals(text.getText().toString(), serverText(doc).text);

        // A newer version saved elsewhere: the editor's save writes nothing and asks; taking the server's
        // version shows it and saves the project again.
        serverSave(doc, "From the server");
        // The editor still holds the timestamp of its own last save, which is older than the one
        // serverSave just wrote.
        type(editor, "Mine");
        shadowOf(editor).clickMenuItem(R.id.menuItemSave);
        DialogFragment merge = dialog(editor, "DialogMergeResolve");
        // The dialog appears before anything is written: the server still has its own text.
        assertEquals("From the server", serverText(doc).text);
        mergeButton(merge, R.string.takeServerVersion).performClick();
        // Taking the server's version saves again, which clears isTextChanged.
        waitFor(() -> !fragment(editor).isTextChanged());
        assertEquals("From the server", text.getText().toString());
        assertEquals("From the server", serverText(doc).text);
    }

    @Test
    public void addAndRemoveDocumentsInACloudProjectUpToTheFreeLimit() throws Exception {
        account("alice");
        as("alice");
        long thesis = project("Thesis");
        RemoteEditorActivity editor = openCloud(login("alice"));
        drawer(editor);
        // Each pair is a name and a subfolder. As the server names below show, names without .tex
        // gain it and a subfolder becomes a path prefix, for example "one.tex" in "chapters"
        // becomes chapters/one.tex.
        String[][] added = {{"intro", ""}, {"one.tex", "chapters"}, {"outro", ""}};
        for (int i = 0; i < added.length; i++) {
            editor.findViewById(R.id.btnNewTexFile).performClick();
            View add = dialog(editor, "dialog_add_document").requireView();
            ((EditText) add.findViewById(R.id.etAddDocument)).setText(added[i][0]);
            ((EditText) add.findViewById(R.id.etAddSubfolder)).setText(added[i][1]);
            add.findViewById(R.id.btnAdd).performClick();
            // The outline starts with two rows, document.tex and document.bib, so after add i it
            // has 3 + i rows: 3, 4 and 5. The copy into rows is effectively final, so the lambda
            // can use it.
            int rows = 3 + i;
            waitFor(() -> outline(editor).size() == rows);
        }
        // The server lists the documents in the order they were created.
        assertEquals(List.of("document.tex", "document.bib", "intro.tex", "chapters/one.tex", "outro.tex"), serverNames(thesis));

        // Four .tex documents are the free limit: the editor refuses a fifth before asking the server.
        editor.findViewById(R.id.btnNewTexFile).performClick();
        // document.tex, intro.tex, chapters/one.tex and outro.tex are the four .tex documents;
        // document.bib is not counted.
        assertEquals(str(R.string.youAreAllowedToCreateXDocuments, 4), maximumReached(editor));
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("dialog_add_document"));

        // The row is picked by the name in child 0; get() throws if no row has that name.
        ViewGroup intro = outline(editor).stream()
                .filter(row -> ((TextView) row.getChildAt(0)).getText().toString().equals("intro.tex")).findFirst().get();
        // Child 1 is the remove button; after confirming, the outline shrinks from 5 rows to 4 and
        // the server drops the document.
        intro.getChildAt(1).performClick();
        dialog(editor, "dialog_remove_document").requireView().findViewById(R.id.btnYes).performClick();
        waitFor(() -> outline(editor).size() == 4);
        assertEquals(List.of("document.tex", "document.bib", "chapters/one.tex", "outro.tex"), serverNames(thesis));
    }

    @Test
    public void buildACloudProjectsPdfOnTheServerShowItAndItsLog() throws Exception {
        account("alice");
        as("alice");
        project("Thesis");
        RemoteEditorActivity editor = openCloud(login("alice"));
        type(editor, "\\documentclass{article}\n\\begin{document}\nHello from the cloud editor.\n\\end{document}\n");
        // The PDF has no title, so its extracted text begins with the body line.
        assertTrue(buildAndView(editor).startsWith("Hello from the cloud editor."));

        // A LaTeX error: the editor says so, and the drawer's log button shows the server's log.
        type(editor, "\\documentclass{article}\n\\begin{document}\n\\undefinedmacro\n\\end{document}\n");
        // toast runs the action and returns the text of the toast it shows.
        assertEquals(str(R.string.couldNotGeneratePdf), toast(() -> shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF)));
        drawer(editor);
        editor.findViewById(R.id.btnAlert).performClick();
        Intent logIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), logIntent.getComponent().getClassName());
        LogActivity log = Robolectric.buildActivity(LogActivity.class, logIntent).setup().get();
        String shown = ((TextView) log.findViewById(R.id.tvLog)).getText().toString();
        // The log text is the assertion message, so a failure prints what was shown.
        assertTrue(shown, shown.contains("! Undefined control sequence.") && shown.contains("\\undefinedmacro"));
    }

    @Test
    public void buildALocalProjectsPdfOnTheServerWithItsFiles() throws Exception {
        // The main file pulls in a .txt from a subfolder, so the build succeeds only if that file
        // reaches the server as well.
        localProject("Notes",
                "document.tex", "\\documentclass{article}\n\\begin{document}\n\\input{parts/greeting.txt}\n\\end{document}\n",
                "parts/greeting.txt", "Hello from a local project.");
        LocalEditorActivity editor = openLocal(localList());
        assertTrue(buildAndView(editor).startsWith("Hello from a local project."));
    }

    @Test
    public void sendFeedbackFromTheLogScreen() throws Exception {
        localProject("Notes", "document.tex", "\\documentclass{article}\n");
        LocalEditorActivity editor = openLocal(localList());
        // With offline compilation on, the drawer's log button shows the engine's log, which offers feedback.
        PreferenceManager.getDefaultSharedPreferences(editor).edit().putBoolean("prefIsOfflineCompilationEnabled", true).apply();
        // apply() updates the in-memory preferences at once, so the drawer's log button already
        // sees the new value.
        drawer(editor);
        editor.findViewById(R.id.btnAlert).performClick();
        Intent logIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(LogVerbnoxActivity.class.getName(), logIntent.getComponent().getClassName());
        LogVerbnoxActivity log = Robolectric.buildActivity(LogVerbnoxActivity.class, logIntent).setup().get();
        log.findViewById(R.id.btnSendFeedback).performClick();
        Intent next = shadowOf(log).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
        // The server appends each feedback entry to this file in its data folder.
        File stored = new File(serverData, "feedback.jsonl");

        // An empty message is ignored: nothing is sent and the screen stays.
        ((EditText) feedback.findViewById(R.id.tiEmail)).setText("alice@example.org");
        // Comparing toast counts before and after the click shows that none was added.
        int toasts = ShadowToast.shownToastCount();
        feedback.findViewById(R.id.btnSend).performClick();
        // The pause gives any background send time to finish before the looper is idled, so a send
        // that did happen would show in the checks below.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(stored.exists() || feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.tiMessage)).setText("The log helps.");
        // With a message set, the send succeeds, shows the thank-you toast and closes the screen.
        assertEquals(str(R.string.feedback_thank_you), toast(() -> feedback.findViewById(R.id.btnSend).performClick()));
        assertTrue(feedback.isFinishing());
        String line = Files.readString(stored.toPath());
        // The fields are checked as JSON text, with the address and message as they were typed.
        assertTrue(line, line.contains("\"name\":\"VerbTeX (Android)\"") && line.contains("\"email\":\"alice@example.org\"")
                && line.contains("\"message\":\"The log helps.\""));
    }

    // ================
    // Branches the jobs rest on
    // ================

    @Test
    public void conflictKeepingTheLocalVersionOverwritesTheServer() throws Exception {
        account("alice");
        as("alice");
        long doc = serverDocuments(project("Thesis")).get(0).getId();
        RemoteEditorActivity editor = openCloud(login("alice"));

        serverSave(doc, "From the server");
        type(editor, "Mine");
        shadowOf(editor).clickMenuItem(R.id.menuItemSave);
        // Keeping the local version saves the editor's text over the newer server version.
        mergeButton(dialog(editor, "DialogMergeResolve"), R.string.takeLocalVersion).performClick();
        waitFor(() -> !fragment(editor).isTextChanged());
        assertEquals("Mine", serverText(doc).text);
    }

    @Test
    public void localBuildsKeepTheFreeUploadAndDocumentLimits() throws Exception {
        // Five files to upload: refused before anything is sent.
        File notes = localProject("Notes", "document.tex", "\\documentclass{article}\n\\begin{document}\nx\n\\end{document}\n",
                "a.txt", "a", "b.txt", "b", "c.txt", "c", "d.txt", "d", "e.txt", "e");
        // Five .txt files plus document.tex exceed the upload limit of 4, so the client refuses
        // and the server's uploads folder stays empty.
        LocalEditorActivity editor = openLocal(localList());
        shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        assertEquals(str(R.string.errorMaximumLocalUploadResourcesReached, 4), maximumReached(editor));
        assertEquals(0, new File(serverData, "uploads").list().length);

        // A file larger than the server takes is named.
        new File(notes, "e.txt").delete();
        // 6 << 20 is 6 × 1,048,576 = 6,291,456 zero bytes. e.txt was deleted, so only four .txt
        // files remain and the count check passes, which leaves the size check to name d.txt.
        Files.write(new File(notes, "d.txt").toPath(), new byte[6 << 20]);
        assertEquals(str(R.string.theFileMayBeAtMostLarge, "d.txt"),
                toast(() -> shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF)));

        // More .tex documents than the free version compiles: two more arrive on disk (e.g. by sync) after
        // the list counted the project's documents.
        Files.write(new File(notes, "d.txt").toPath(), new byte[1]);
        // d.txt is shrunk back to one byte. The new list counts the project while it holds only
        // document.tex among its .tex files.
        LocalProjectListActivity list = localList();
        // Reusing the name writes a.tex and b.tex into the same project folder after the list was
        // loaded.
        localProject("Notes", "a.tex", "a", "b.tex", "b");
        LocalEditorActivity grown = openLocal(list);
        shadowOf(grown).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        // document.tex, a.tex and b.tex make three .tex documents, one more than the 2 that the
        // message names.
        assertEquals(str(R.string.errorMaximumReachedDocumentsPerProject, 2), maximumReached(grown));
    }
}
