/*
 * Drives the local-mode editor under Robolectric: its outline drawer, adding and removing
 * documents and files, the manage-files screen, repair of non-UTF-8 documents and the editor
 * preferences, built on static helpers imported from EditorTest. The local helpers read outline
 * rows by their label; chooseFile and pickFile answer the system file picker with a content URI
 * served by EditorTest.OtherApp. The last tests exercise TextFormatter, EditHistory and
 * DatabaseManager directly, without an activity.
 */
package dorberix.verbtex;

import static dorberix.verbtex.EditorTest.TEX;
import static dorberix.verbtex.EditorTest.click;
import static dorberix.verbtex.EditorTest.ctrl;
import static dorberix.verbtex.EditorTest.dialog;
import static dorberix.verbtex.EditorTest.openDrawer;
import static dorberix.verbtex.EditorTest.openFromList;
import static dorberix.verbtex.EditorTest.project;
import static dorberix.verbtex.EditorTest.read;
import static dorberix.verbtex.EditorTest.textArea;
import static dorberix.verbtex.EditorTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import dorberix.verbtex.common.formatter.TextFormatter;
import dorberix.verbtex.common.formatter.TextIndexInformation;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalManageFilesActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.undoredo.EditHistory;
import dorberix.verbtex.undoredo.EditItem;

/** Editor on a local project: the project's documents and files, and the editor's settings. */
@RunWith(RobolectricTestRunner.class)
public class EditorProjectTest {

    /** The labels of the outline rows, in order. */
    static List<String> rows(ViewGroup outline) {
        // Each outline row is a ViewGroup whose first child is the label TextView; child 1 is the
        // row's remove button, as the removal tests use it.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < outline.getChildCount(); i++)
            rows.add(((TextView) ((ViewGroup) outline.getChildAt(i)).getChildAt(0)).getText().toString());
        return rows;
    }

    static ViewGroup row(ViewGroup outline, String label) {
        // The label must be among the rows; the row is found by the label's position in rows().
        return (ViewGroup) outline.getChildAt(rows(outline).indexOf(label));
    }

    static String title(ActivityController<LocalEditorActivity> c) {
        // The action bar title shows the name of the open document.
        return c.get().getSupportActionBar().getTitle().toString();
    }

    @Test
    public void outlineShowsFilesAndSectionsAndSwitchesDocuments() throws Exception {
        // main.tex inputs chap.tex, which holds the \section, so the content outline has to follow
        // \input across files.
        project("Book", "main.tex", "\\documentclass{book}\n\\begin{document}\n\\chapter{One}\n\\input{chap}\n\\end{document}\n",
                "chap.tex", "Text\n\\section{Two}\n", "a.png", "png");
        ActivityController<LocalEditorActivity> c = openFromList("Book");
        // The editor opens on chap.tex, not on main.tex.
        assertEquals("chap.tex", title(c));

        ViewGroup outline = openDrawer(c);
        // Documents are listed under the project header, then a Resources header with non-document
        // files such as a.png.
        assertEquals("[Project: Book, chap.tex, main.tex, Resources, a.png]", rows(outline).toString());
        row(outline, "main.tex").performClick();
        assertEquals("main.tex", title(c));
        assertTrue(textArea(c).getText().toString().startsWith("\\documentclass"));

        // Ctrl+. goes on to the next .tex or .bib document, and round again.
        ctrl(textArea(c), KeyEvent.KEYCODE_PERIOD);
        assertEquals("chap.tex", title(c));
        ctrl(textArea(c), KeyEvent.KEYCODE_PERIOD);
        assertEquals("main.tex", title(c));

        // The content outline follows \input and jumps to the heading's line.
        outline = openDrawer(c);
        click(c, R.id.btnToggleTreeMode);
        // In tree mode the rows are the headings, with the \chapter from main.tex before the
        // \section reached through \input.
        assertEquals("[Project: Book, One, Two]", rows(outline).toString());
        row(outline, "Two").performClick();
        assertEquals("chap.tex", title(c));
        // "Text\n" is 5 characters, so the cursor lands at offset 5, the start of the \section
        // line in chap.tex.
        assertEquals("Text\n".length(), textArea(c).getSelectionStart());
        row(outline, "One").performClick();
        assertEquals("main.tex", title(c));
        assertEquals(textArea(c).getText().toString().indexOf("\\chapter"), textArea(c).getSelectionStart());
    }

    static void addDocument(ActivityController<LocalEditorActivity> c, String name, String folder) {
        openDrawer(c);
        click(c, R.id.btnNewTexFile);
        // When the free limit is reached no add dialog opens; the helper then returns and the test
        // looks for the limit dialog.
        DialogFragment add = dialog(c, "dialog_add_document");
        if (add == null)
            return;
        ((EditText) add.getView().findViewById(R.id.etAddDocument)).setText(name);
        ((EditText) add.getView().findViewById(R.id.etAddSubfolder)).setText(folder);
        add.getView().findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void addsDocumentUpToTheFreeLimit() throws Exception {
        File dir = project("Add", "document.tex", TEX, "document.bib", "");
        ActivityController<LocalEditorActivity> c = openFromList("Add");
        addDocument(c, "intro", "parts\\one");
        // The backslash in "parts\one" becomes a path separator, giving parts/one/intro.tex.
        File added = new File(dir, "parts/one/intro.tex");
        waitFor(() -> added.isFile());
        // The new document is not empty; the editor writes initial content into it.
        assertTrue(read(added).length() > 0);
        ViewGroup outline = c.get().findViewById(R.id.outline);
        waitFor(() -> rows(outline).contains("parts/one/intro.tex"));

        // Unpaid, a project holds 2 .tex documents: the third is refused.
        addDocument(c, "more", "");
        // The third document opens the limit dialog instead of the add dialog, and no file is
        // written.
        assertNull(dialog(c, "dialog_add_document"));
        assertNotNull(dialog(c, "DialogMaximumReached"));
        assertFalse(new File(dir, "more.tex").exists());
    }

    @Test
    public void removesDocumentFromTheOutline() throws Exception {
        File dir = project("Remove", "a.tex", TEX, "b.tex", "B");
        ActivityController<LocalEditorActivity> c = openFromList("Remove");
        assertEquals("a.tex", title(c));
        ViewGroup outline = openDrawer(c);
        // Child 1 of a row is its remove button.
        row(outline, "a.tex").getChildAt(1).performClick();
        DialogFragment remove = dialog(c, "dialog_remove_document");
        remove.getView().findViewById(R.id.btnYes).performClick();
        waitFor(() -> !new File(dir, "a.tex").exists());
        waitFor(() -> !rows(outline).contains("a.tex"));
        // Removing the open document switches the editor to the remaining one and shows its text.
        assertEquals("b.tex", title(c));
        assertEquals("B", textArea(c).getText().toString());

        // The last .tex document cannot be removed.
        assertEquals(View.INVISIBLE, row(openDrawer(c), "b.tex").getChildAt(1).getVisibility());
        // Ctrl+D, the remove shortcut, also opens no dialog for the last document.
        ctrl(textArea(c), KeyEvent.KEYCODE_D);
        assertNull(dialog(c, "dialog_remove_document"));
    }

    /** In the open DialogManageFileFolder, the subfolder, and a file of the other app picked in the picker it starts. */
    static void chooseFile(ActivityController<? extends FragmentActivity> c, String folder, String name, byte[] content) {
        // Expects the folder dialog to be open already; the subfolder is typed before the picker
        // is started.
        DialogFragment folderDialog = dialog(c, "DialogManageFileFolder");
        ((EditText) folderDialog.getView().findViewById(R.id.etSubfolder)).setText(folder);
        folderDialog.getView().findViewById(R.id.btnChooseFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker must be the system's ACTION_OPEN_DOCUMENT; the test answers it by hand, since
        // Robolectric does not run it.
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The content OtherApp will serve is set before the result is delivered, so the copy reads
        // these bytes.
        EditorTest.OtherApp.content = content;
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + EditorTest.OtherApp.AUTHORITY + "/" + name)));
        // Idling lets the copy that the result starts finish before the caller checks the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a file of the other app in the system picker the editor starts. */
    static void pickFile(ActivityController<LocalEditorActivity> c, String folder, String name, String content) {
        openDrawer(c);
        click(c, R.id.btnExistingFile);
        // Text content is sent as UTF-8 bytes.
        chooseFile(c, folder, name, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void addsExistingFileFromTheDevice() throws Exception {
        // The provider must be registered before a picked content URI can be opened.
        Robolectric.setupContentProvider(EditorTest.OtherApp.class, EditorTest.OtherApp.AUTHORITY);
        File dir = project("Files", "document.tex", TEX);
        ActivityController<LocalEditorActivity> c = openFromList("Files");

        // The trailing backslash is turned into "img/", both on disk and in the remembered folder
        // preference.
        pickFile(c, "img\\", "logo.png", "PNG");
        assertEquals("PNG", read(new File(dir, "img/logo.png")));
        assertEquals("img/", EditorTest.prefs().getString("prefManageFilesFolder", null));
        assertTrue(rows(c.get().findViewById(R.id.outline)).contains("img/logo.png"));

        // A file of the same name is not overwritten; the folder is remembered for the next pick.
        pickFile(c, "img", "logo.png", "other");
        assertEquals("PNG", read(new File(dir, "img/logo.png")));
        // An empty folder puts the file at the project root.
        pickFile(c, "", "my.sty", "\\ProvidesPackage{my}");
        assertEquals("\\ProvidesPackage{my}", read(new File(dir, "my.sty")));
        // An .sty file opens in the editor.
        row(openDrawer(c), "my.sty").performClick();
        // Opening my.sty from the outline shows it as the current document.
        assertEquals("my.sty", title(c));

        // The outline removes a file again, and its folder when that is left empty.
        row(openDrawer(c), "img/logo.png").getChildAt(1).performClick();
        dialog(c, "dialog_remove_document").getView().findViewById(R.id.btnYes).performClick();
        // The wait is on the folder, which goes only after its last file has been removed.
        waitFor(() -> !new File(dir, "img").exists());
        assertFalse(rows(c.get().findViewById(R.id.outline)).contains("img/logo.png"));
    }

    /** The rows the manage-files screen shows. */
    static List<String> names(ListView files) {
        // Idles first so the list has laid out its rows; only children that are laid out are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getChildCount(); i++)
            names.add(((TextView) files.getChildAt(i).findViewById(R.id.tvManageFilesItemName)).getText().toString());
        return names;
    }

    @Test
    public void manageFilesScreenRemovesAndAddsFiles() throws Exception {
        Robolectric.setupContentProvider(EditorTest.OtherApp.class, EditorTest.OtherApp.AUTHORITY);
        // A project with documents and resources, including a nested folder, so the screen lists
        // both groups.
        File dir = project("Poster", "document.tex", TEX, "document.bib", "", "figures/2026/chart.png", "png",
                "poster.cls", "cls");
        // Started as the system starts it: the project's JSON under "project".
        ListView projects = EditorTest.localList().get().findViewById(R.id.lvProjects);
        waitFor(() -> projects.getAdapter() != null && projects.getAdapter().getCount() > 0);
        // The first project of the local list is serialised with Gson, as the screen expects under
        // the "project" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalManageFilesActivity.class)
                .putExtra("project", new Gson().toJson(projects.getAdapter().getItem(0)));
        ActivityController<LocalManageFilesActivity> c = Robolectric.buildActivity(LocalManageFilesActivity.class, intent).setup();
        ListView files = c.get().findViewById(R.id.lvFiles);
        // Files and resources come in the order the folder lists them.
        List<String> shown = names(files);
        // Six rows: the Files header, two documents, the Resources header and two resources.
        assertEquals(6, shown.size());
        assertEquals("Files", shown.get(0));
        assertEquals(new HashSet<>(Arrays.asList("document.tex", "document.bib")), new HashSet<>(shown.subList(1, 3)));
        assertEquals("Resources", shown.get(3));
        assertEquals(new HashSet<>(Arrays.asList("figures/2026/chart.png", "poster.cls")), new HashSet<>(shown.subList(4, 6)));

        // Clicking a resource row offers to remove it.
        files.getChildAt(names(files).indexOf("figures/2026/chart.png")).performClick();
        dialog(c, "DialogRemoveFile").getView().findViewById(R.id.btnYes).performClick();
        assertFalse(new File(dir, "figures/2026/chart.png").exists());
        assertFalse(names(files).contains("figures/2026/chart.png"));

        // The bytes include a zero, 0xff and CR LF, so the check catches any text decoding or
        // line-ending change during the copy.
        byte[] table = {0, 1, (byte) 0xff, '\r', '\n', 'x'};
        shadowOf(c.get()).clickMenuItem(R.id.menuItemAdd);
        chooseFile(c, "data", "table.csv", table);
        assertArrayEquals(table, Files.readAllBytes(new File(dir, "data/table.csv").toPath()));
        // After the removal the resources are the new file and poster.cls, in name order under
        // their header.
        assertEquals("[Resources, data/table.csv, poster.cls]", names(files).subList(3, 6).toString());

        // The same name again is refused and the file is not overwritten.
        shadowOf(c.get()).clickMenuItem(R.id.menuItemAdd);
        chooseFile(c, "data", "table.csv", new byte[]{'y'});
        // The refusal names the file by its project path.
        assertEquals(c.get().getString(R.string.documentWithTheNameAlreadyExists, "data/table.csv"),
                ShadowToast.getTextOfLatestToast());
        assertArrayEquals(table, Files.readAllBytes(new File(dir, "data/table.csv").toPath()));
    }

    @Test
    public void repairsInvalidUtf8() throws Exception {
        // The invalid document comes after the .tex that the editor opens.
        File dir = project("Latin", "a.tex", "ok");
        // Encoded as ISO-8859-1, é becomes a single byte that is not valid UTF-8.
        EditorTest.write(new File(dir, "b.tex"), "caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        ActivityController<LocalEditorActivity> c = openFromList("Latin");
        DialogFragment utf8 = dialog(c, "dialog_invalid_utf8");
        // The message names only the invalid document, not a.tex, which decodes.
        assertTrue(((TextView) utf8.getView().findViewById(R.id.tvMessage)).getText().toString().contains("b.tex"));
        assertFalse(((TextView) utf8.getView().findViewById(R.id.tvMessage)).getText().toString().contains("a.tex"));
        utf8.getView().findViewById(R.id.btnConvert).performClick();
        // Converting leaves the editor on a.tex, the document it opened.
        assertEquals("ok", textArea(c).getText().toString());

        ctrl(textArea(c), KeyEvent.KEYCODE_S);
        // After Ctrl+S, b.tex reads back as the original text.
        waitFor(() -> EditorTest.read0(new File(dir, "b.tex")).equals("caf\u00e9\n"));

        // Once saved as UTF-8 the file opens without the question.
        c = openFromList("Latin");
        // Reopening the project shows no repair question, so the file was written as valid UTF-8.
        assertNull(dialog(c, "dialog_invalid_utf8"));
    }

    /** Picks an entry in the font dialog the preference opens. */
    static void choose(PreferenceFragmentCompat preferences, String key, String tag, int which) {
        preferences.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) preferences.getParentFragmentManager().findFragmentByTag(tag);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Clicks the entry at position which, using its child view.
        list.performItemClick(list.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking an entry must close the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void editorPreferencesChangeTheEditor() throws Exception {
        project("Prefs", "document.tex", TEX);
        ActivityController<LocalEditorActivity> c = openFromList("Prefs");
        DorberixEditor editor = textArea(c);
        // The sizes read at first are the defaults, used below as the baseline for the changes.
        float medium = editor.getTextSize();
        int numbered = editor.getPaddingLeft();
        // The editor starts in a monospace font.
        assertEquals(Typeface.MONOSPACE, editor.getTypeface());

        PreferenceFragmentCompat preferences = EditorTest.preferences(c);
        // Unpaid, there is no code completion to switch on.
        assertNull(preferences.findPreference("prefEnableCodeCompletion"));
        // Entry 2 of the size dialog stores 20 in prefFontSize.
        choose(preferences, "prefFontSize", "dialog_font_size", 2);
        choose(preferences, "prefFontFamily", "dialog_font_style", 0);
        // Both switch preferences are toggled by click; line numbers start on, so this turns them
        // off.
        preferences.findPreference("prefEnableLineNumbers").performClick();
        preferences.findPreference("prefKeepScreenOn").performClick();
        EditorTest.back(preferences, c);
        assertTrue((c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertEquals(20f, EditorTest.prefs().getFloat("prefFontSize", 0), 0);
        // The size scales from the default by 20/16, so a 32-pixel default becomes 40.
        assertEquals(medium * 20 / 16, editor.getTextSize(), 0.01);
        assertEquals(Typeface.DEFAULT, editor.getTypeface());
        // Turning line numbers off shrinks the left padding that held them.
        assertTrue(editor.getPaddingLeft() < numbered);
    }

    // Rules the jobs rest on.

    @Test
    public void formatterColoursOnlyTheGivenRange() {
        String text = "\\a{b}\n\\c{d}\n\\e{f}";
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        // start is 6, the backslash of \c.
        int start = text.indexOf("\\c");
        // The newline after "\c{d}" is at 11, so end is 10, the closing brace.
        int end = text.indexOf("\n", start) - 1;
        new TextFormatter().formatText(editText, new TextIndexInformation(start, end));
        assertEquals(Color.parseColor("#a033ff"), colour(editText, start));
        // The end index is inclusive: the closing brace on it belongs to the coloured group.
        assertEquals(Color.parseColor("#0080FF"), colour(editText, end));
        // Text before and after the range stays uncoloured, so only the given range is formatted.
        assertEquals(0, colour(editText, 0));
        assertEquals(0, colour(editText, text.indexOf("\\e")));

        // A range whose start is negative leaves the text uncoloured.
        new TextFormatter().formatText(editText, new TextIndexInformation(-1, text.length() - 1));
        assertEquals(0, colour(editText, 0));
    }

    static int colour(EditText editText, int index) {
        ForegroundColorSpan[] spans = editText.getText().getSpans(index, index + 1, ForegroundColorSpan.class);
        // Takes the last span over the index; 0 means none covers it.
        return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void undoHistoryKeepsItsSize() {
        // With a capacity of 2, adding a third item drops the oldest, a.
        EditHistory history = new EditHistory(2);
        assertNull(history.getCurrent());
        assertNull(history.getPrevious());
        EditItem a = new EditItem(0, "", "a"), b = new EditItem(1, "", "b"), c = new EditItem(2, "", "c");
        history.add(a);
        history.add(b);
        history.add(c);
        assertSame(c, history.getCurrent());
        // getPrevious first returns the current item and then steps back, so c, then b, then null,
        // because a is gone.
        assertSame(c, history.getPrevious());
        assertSame(b, history.getPrevious());
        assertNull(history.getPrevious());
        // After stepping back past b, getNext returns b again.
        assertSame(b, history.getNext());
        history.clear();
        assertNull(history.getCurrent());
        assertNull(history.getNext());
    }

    @Test
    public void freeDocumentLimitCountsBibFiles() throws Exception {
        // Two .bib files block a new document just as two .tex files do.
        File dir = project("Bibs", "document.tex", TEX, "a.bib", "", "b.bib", "");
        ActivityController<LocalEditorActivity> c = openFromList("Bibs");
        addDocument(c, "more", "");
        assertNotNull(dialog(c, "DialogMaximumReached"));
        assertFalse(new File(dir, "more.tex").exists());
    }

    @Test
    public void databaseKeepsTheProjectInChunksUntilItIsRead() {
        DatabaseManager database = new DatabaseManager(RuntimeEnvironment.getApplication());
        StringBuilder json = new StringBuilder();
        // Builds 614,400 characters of repeating digits: each char is the builder's length at that
        // moment mod 10.
        while (json.length() < 600 * 1024)
            json.append(json.length() % 10);
        // The earlier value is written first, so the three-row count shows that its chunk was
        // replaced rather than kept.
        database.updateCurrentProject("old");
        database.updateCurrentProject(json.toString());
        try (Cursor rows = database.getReadableDatabase().rawQuery("SELECT json_index FROM current_project ORDER BY json_index", null)) {
            // The text is stored across three chunk rows, ordered by json_index.
            assertEquals(3, rows.getCount());
        }
        // Reading joins the chunks back into the full text.
        assertEquals(json.toString(), database.getCurrentProject());
        // A second read returns "", so reading clears the stored project.
        assertEquals("", database.getCurrentProject());
    }
}
