/*
 * Robolectric tests that drive the local editor the way a user reaches it. Each test writes a
 * project folder under the app directory with project, then opens it through the launcher and the
 * local list (openFromList) or through an intent backed by the OtherApp content provider
 * (fromOtherApp); editor then waits until the EditorFragment has its view. Most steps idle the
 * paused main looper, because clicks, dialogs and fragment transactions only take effect once it
 * runs, and waitFor also gives background work real time. Tests share the default shared
 * preferences and the static OtherApp.content, so a test sets whatever it relies on before opening
 * the editor.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.frontend.EditorPreferencesActivity;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;

/** Editor on a local project: opened from the launcher and the local list as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    static final String TEX = "\\documentclass{article}\n\\begin{document}\n\\section{Intro}\nHello world\n\\end{document}\n";

    /**
     * Polls until the condition holds, failing after 10 seconds of wall-clock time. Each round
     * runs main-looper tasks due within 20 ms of looper time, then sleeps 20 ms so work on other
     * threads can also progress.
     */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is measured with the real clock, not the looper's clock, so a condition
        // that never holds ends the test instead of spinning.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // idleFor advances the paused looper's clock, so delayed posts such as an autosave
            // timer can come due and run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The sleep gives real time to threads the looper does not drive, for example a
                // save that writes the file in the background.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked because waitFor declares no exceptions and is called from
                // lambdas and helpers alike.
                throw new RuntimeException(e);
            }
        }
        // One last idle runs whatever the final step that made the condition true posted to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same default preferences the app reads; tests write keys such as "prefAutosaveInterval" here
     * directly before opening the editor.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Makes AppFile.getAppDir(ctx)/Local/name with the given (path, text) pairs. */
    static File project(String name, String... files) throws Exception {
        // The folder itself is only created by write's mkdirs, so a call with no file pairs
        // creates no folder. The varargs are (path, text) pairs; an odd count throws on the
        // missing text.
        File dir = new File(AppFile.getAppDir(RuntimeEnvironment.getApplication()), "Local/" + name);
        // Example: project("Thesis", "document.tex", TEX, "document.bib", "") makes two files, the
        // second of them empty.
        for (int i = 0; i < files.length; i += 2)
            write(new File(dir, files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static void write(File file, byte[] bytes) throws Exception {
        // Creates Local/name and any subfolders a path such as "sub/a.tex" needs.
        file.getParentFile().mkdirs();
        // Files.write with no options truncates an existing file, so a project can be written
        // over.
        Files.write(file.toPath(), bytes);
    }

    static String read(File file) throws Exception {
        // Read as UTF-8, the same charset write uses, so round trips compare equal to the Java
        // strings.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Clicks the project in the local list; returns what the list starts (null if nothing). */
    static Intent clickInList(ActivityController<LocalProjectListActivity> list, String name) {
        // Clicks the row whose ProjectBase name matches, then returns the started intent.
        ListView lv = list.get().findViewById(R.id.lvProjects);
        // The adapter is checked for being set and non-empty before use, so a list that shows no
        // projects times out here.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // Every row with an equal name is clicked, not just the first; the row position doubles as
        // the item id and the view is null.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((ProjectBase) lv.getAdapter().getItem(i)).getName().equals(name))
                lv.performItemClick(null, i, i);
        // Runs the click handlers, which start the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity hands over the intent and removes it from the shadow's queue, so
        // a second call returns the one after it or null.
        return shadowOf(list.get()).getNextStartedActivity();
    }

    /** The local project list, reached from the launcher's Local button. */
    static ActivityController<LocalProjectListActivity> localList() {
        // Launcher started by AppTest; its Local button is how the user reaches the list.
        VerbTexActivity launcher = AppTest.launcher();
        launcher.findViewById(R.id.btnLocal).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Confirms the button targets the list before the test builds that activity from the same
        // intent.
        assertEquals(LocalProjectListActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the launcher's intent keeps its extras; setup runs create, start and
        // resume.
        return Robolectric.buildActivity(LocalProjectListActivity.class, intent).setup();
    }

    static ActivityController<LocalEditorActivity> openFromList(String name) {
        Intent intent = clickInList(localList(), name);
        // The row click must start the editor and not some other screen.
        assertEquals(LocalEditorActivity.class.getName(), intent.getComponent().getClassName());
        return editor(intent);
    }

    static ActivityController<LocalEditorActivity> editor(Intent intent) {
        // setup alone does not guarantee the editor fragment is in place, hence the wait below.
        ActivityController<LocalEditorActivity> c = Robolectric.buildActivity(LocalEditorActivity.class, intent).setup();
        // Ready means an EditorFragment sits in flRoot and has created its view, so textArea can
        // be found.
        waitFor(() -> editorFragment(c) != null && editorFragment(c).getView() != null);
        return c;
    }

    static EditorFragment editorFragment(ActivityController<LocalEditorActivity> c) {
        // Returns null while flRoot holds nothing or a fragment of another type, which lets
        // waitFor poll on it.
        Fragment f = c.get().getSupportFragmentManager().findFragmentById(R.id.flRoot);
        return f instanceof EditorFragment ? (EditorFragment) f : null;
    }

    static DorberixEditor textArea(ActivityController<LocalEditorActivity> c) {
        // The text area lives inside the editor fragment's view, so this only works after editor's
        // wait.
        return c.get().findViewById(R.id.mainTextArea);
    }

    /** Types at the caret, as the keyboard's commit does. */
    static void type(DorberixEditor editor, String text) {
        // With no selection start equals end and this inserts at the caret; with one, the selected
        // text is replaced, as a commit from the keyboard would.
        editor.getText().replace(editor.getSelectionStart(), editor.getSelectionEnd(), text);
        // Lets work that text watchers post run before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog with that tag, or null if none is shown.
     */
    static DialogFragment dialog(ActivityController<? extends FragmentActivity> c, String tag) {
        // show() commits its transaction asynchronously, so the looper must run before the tag can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void ctrl(DorberixEditor editor, int keyCode) {
        // Sends only a key-up event with Ctrl held; the Ctrl+S test relies on the editor acting on
        // that one event.
        editor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_CTRL_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** The editor's preferences screen, started from the editor's menu. */
    static PreferenceFragmentCompat preferences(ActivityController<LocalEditorActivity> c) {
        // The menu item must start EditorPreferencesActivity, as the assert below checks.
        shadowOf(c.get()).clickMenuItem(R.id.menuItemPreferences);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(EditorPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the editor matches what happens when another activity covers it,
        // and puts it in the state back() restarts from.
        c.pause().stop();
        // setup runs the preferences activity through resume; the idle lets its fragment
        // transaction commit.
        EditorPreferencesActivity activity = Robolectric.buildActivity(EditorPreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up in android.R.id.content, the container the cast expects to
        // hold a PreferenceFragmentCompat.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Leaves the preferences screen: the editor comes to the front again. */
    static void back(PreferenceFragmentCompat preferences, ActivityController<LocalEditorActivity> c) {
        // Closes the preferences activity first, as pressing back would.
        preferences.requireActivity().finish();
        // restart().resume() runs onRestart, onStart and onResume on the same editor instance;
        // codeCompletionForProWithItsPreference checks that a changed preference takes effect
        // after this.
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensProjectFromListAndRestoresFromDatabase() throws Exception {
        // The project holds a .tex and an empty .bib; the asserts below expect document.tex's text
        // in the editor and its name as the title.
        File dir = project("Thesis", "document.tex", TEX, "document.bib", "");
        ActivityController<LocalEditorActivity> c = openFromList("Thesis");
        DorberixEditor editor = textArea(c);
        assertEquals(TEX, editor.getText().toString());
        assertEquals("document.tex", c.get().getSupportActionBar().getTitle().toString());

        // Unsaved text survives the activity being recreated: it comes back from the database.
        editor.setSelection(editor.length());
        type(editor, "More");
        // recreate destroys the activity and builds a new one, so the fragment and its view are
        // rebuilt and must be waited for again.
        c.recreate();
        waitFor(() -> editorFragment(c) != null && editorFragment(c).getView() != null);
        assertEquals(TEX + "More", textArea(c).getText().toString());
        // The file on disk is untouched, so the typed text came back from somewhere other than the
        // .tex file.
        assertEquals(TEX, read(new File(dir, "document.tex")));
        assertEquals("", new DatabaseManager(RuntimeEnvironment.getApplication()).getCurrentProject());
        // The restored text still counts as unsaved: leaving asks first.
        c.get().onBackPressed();
        // A dialog tagged "DialogEditorClose" is expected instead of the activity finishing.
        assertNotNull(dialog(c, "DialogEditorClose"));
    }

    @Test
    public void savesFromMenuAndCtrlSAndAsksBeforeClosingUnsaved() throws Exception {
        File dir = project("Paper", "document.tex", TEX);
        File tex = new File(dir, "document.tex");
        ActivityController<LocalEditorActivity> c = openFromList("Paper");
        DorberixEditor editor = textArea(c);

        // The caret starts at 0 after opening, so typing "A" gives "A" + TEX.
        type(editor, "A");
        shadowOf(c.get()).clickMenuItem(R.id.menuItemSave);
        // The save is waited for rather than assumed: after it the file minus its first character
        // equals TEX. read0 is used because the lambda cannot throw checked exceptions.
        waitFor(() -> TEX.equals(read0(tex).substring(1)));
        assertEquals("A" + TEX, read0(tex));
        // Waits for the fragment to clear its changed flag after the save, so the next typing
        // marks it changed again.
        waitFor(() -> !editorFragment(c).isTextChanged());

        // The caret is now at 1, so "B" follows "A" and Ctrl+S should write "AB" + TEX.
        type(editor, "B");
        ctrl(editor, KeyEvent.KEYCODE_S);
        waitFor(() -> read0(tex).startsWith("AB"));

        // "C" makes the text "ABC" + TEX, left unsaved before back is pressed.
        type(editor, "C");
        c.get().onBackPressed();
        DialogFragment close = dialog(c, "DialogEditorClose");
        assertNotNull(close);
        // The activity keeps running while the dialog asks.
        assertFalse(c.get().isFinishing());
        // Pressing Yes finishes the editor.
        close.getView().findViewById(R.id.btnYes).performClick();
        assertTrue(c.get().isFinishing());
        // The file still starts with "AB" followed by TEX's backslash, so Yes closed without
        // writing "C".
        assertTrue(read(tex).startsWith("AB" + TEX.charAt(0)));
    }

    @Test
    public void autosaves() throws Exception {
        // The interval is stored as a string; the small value makes autosave come due within
        // waitFor's limit.
        prefs().edit().putString("prefAutosaveInterval", "100").commit();
        File dir = project("Auto", "document.tex", TEX);
        ActivityController<LocalEditorActivity> c = openFromList("Auto");
        type(textArea(c), "Z");
        // No save is triggered by the test; the file changes only when autosave runs.
        waitFor(() -> read0(new File(dir, "document.tex")).startsWith("Z"));
        // Leaving the editor ends autosave; else it would go on saving into later tests.
        c.pause();
    }

    /** The other app that shares or views a .tex file through its content provider. */
    public static class OtherApp extends ContentProvider {
        /**
         * AUTHORITY must match the registration in setupContentProvider, and the content URIs are
         * built from it. content is static, so each test sets it before sending an intent.
         */
        static final String AUTHORITY = "other.app.files";
        static byte[] content = new byte[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every URI gets one row: its last path segment as display name (for example
            // "sent.tex") and the byte count as size. The imported file is expected under that
            // name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), content.length});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each open writes the current content to one cache file, so a later change to content
            // is seen by the next open.
            File file = new File(getContext().getCacheDir(), "shared");
            try {
                write(file, content);
            } catch (Exception e) {
                // Wrapped because openFile may only throw FileNotFoundException.
                throw new FileNotFoundException(e.toString());
            }
            // Read-only matches what an importer needs.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the TeX type that the intents' filters match on.
            return "text/x-tex";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, delete and update do nothing; the editor only queries and opens files.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the intent as the system would: only if the manifest lets the editor take it. */
    static ActivityController<LocalEditorActivity> fromOtherApp(Intent intent) {
        // Resolves the intent against the manifest's filters, as the system would.
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one activity may take it, and it must be the editor.
        assertEquals(1, targets.size());
        assertEquals(LocalEditorActivity.class.getName(), targets.get(0).activityInfo.name);
        // Robolectric builds the activity directly, so the resolved component is set explicitly
        // before editor starts it.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), targets.get(0).activityInfo.name));
        return editor(intent);
    }

    @Test
    public void texFromAnotherAppOpensAsNewProject() throws Exception {
        Robolectric.setupContentProvider(OtherApp.class, OtherApp.AUTHORITY);
        OtherApp.content = TEX.getBytes(StandardCharsets.UTF_8);
        // VerbTeX_1 already exists, so the import is expected to land in VerbTeX_2.
        project("VerbTeX_1", "document.tex", "taken");

        // ACTION_SEND carries the file as EXTRA_STREAM, not as the intent's data.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/x-tex")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + OtherApp.AUTHORITY + "/sent.tex"));
        ActivityController<LocalEditorActivity> c = fromOtherApp(send);
        File imported = new File(AppFile.getAppDir(c.get()), "Local/VerbTeX_2/sent.tex");
        assertEquals(TEX, read(imported));
        assertEquals(TEX, textArea(c).getText().toString());
        // The dialog tagged "DialogContentMode" is expected to name the new project.
        DialogFragment mode = dialog(c, "DialogContentMode");
        assertTrue(((TextView) mode.getView().findViewById(R.id.tvMessage)).getText().toString().contains("VerbTeX_2"));

        // Turning the device keeps the editor (no second import); landscape offers the side-by-side view.
        View sideBySide = c.get().findViewById(R.id.btnSideBySide);
        // In portrait the side-by-side button is hidden.
        assertEquals(View.GONE, sideBySide.getVisibility());
        LocalEditorActivity before = c.get();
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity unless its manifest entry handles the change;
        // assertSame shows it was handled in place.
        c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertSame(before, c.get());
        assertEquals(View.VISIBLE, sideBySide.getVisibility());
        // A change the editor does not handle recreates it: it reopens the import, not a second copy.
        ActivityController<LocalEditorActivity> recreated = c.recreate();
        waitFor(() -> editorFragment(recreated) != null && editorFragment(recreated).getView() != null);
        assertEquals(TEX, textArea(recreated).getText().toString());
        // No VerbTeX_3 folder, so the rebuilt editor did not import the sent file again.
        assertFalse(new File(AppFile.getAppDir(c.get()), "Local/VerbTeX_3").exists());

        // New content for a second import; the next free name is VerbTeX_3.
        OtherApp.content = "\\documentclass{book}".getBytes(StandardCharsets.UTF_8);
        // ACTION_VIEW carries the URI as data with the type set alongside it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://" + OtherApp.AUTHORITY + "/viewed.tex"), "text/x-tex");
        c = fromOtherApp(view);
        assertEquals("\\documentclass{book}", read(new File(AppFile.getAppDir(c.get()), "Local/VerbTeX_3/viewed.tex")));
        assertEquals("\\documentclass{book}", textArea(c).getText().toString());
        // A file: URI is not read by the editor, so the system must not offer it one.
        Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(imported), "text/x-tex");
        // No activity resolves it, so the editor's filters accept content: URIs only.
        assertTrue(c.get().getPackageManager().queryIntentActivities(file, 0).isEmpty());
    }

    static void draw(View view) {
        // createBitmap rejects zero sizes, and views here may not be laid out, so each side is at
        // least 1 pixel. Tests draw before checking colours and padding.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    static int colorAt(DorberixEditor editor, int index) {
        // Spans covering the one character at index.
        ForegroundColorSpan[] spans = editor.getText().getSpans(index, index + 1, ForegroundColorSpan.class);
        // The last span's colour is taken; 0 stands for no colour span at all.
        return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void typingIsHighlightedNumberedAndIndented() throws Exception {
        // Four lines with the trailing newline, so the line numbers take one digit.
        project("Typing", "document.tex", "\\begin{itemize}\n    \\item A\n\\end{itemize}\n");
        ActivityController<LocalEditorActivity> c = openFromList("Typing");
        DorberixEditor editor = textArea(c);
        draw(editor);
        // The backslash at 0, which starts \begin, is expected in this colour.
        assertEquals(Color.parseColor("#a033ff"), colorAt(editor, 0));
        // Padding while one digit is enough; later compared against more and fewer digits.
        int onePlace = editor.getPaddingLeft();

        // Enter keeps the indent of the line.
        editor.setSelection(editor.getText().toString().indexOf("A") + 1);
        type(editor, "\n");
        assertTrue(editor.getText().toString().contains("\\item A\n    \n"));
        // Worked offsets: "A" at i, the newline at i+1, four spaces at i+2..i+5, so the caret is
        // at i+6.
        assertEquals(editor.getText().toString().indexOf("A") + 6, editor.getSelectionStart());

        // Tab puts in four spaces.
        key(editor, KeyEvent.KEYCODE_TAB);
        assertTrue(editor.getText().toString().contains("\\item A\n        \n"));

        // What is typed is highlighted; ten more lines widen the line number column.
        type(editor, "$x$ % note\n\n\n\n\n\n\n\n\n\n");
        draw(editor);
        int dollar = editor.getText().toString().indexOf('$');
        assertEquals(Color.parseColor("#c1a4a4"), colorAt(editor, dollar));
        assertEquals(Color.parseColor("#888888"), colorAt(editor, editor.getText().toString().indexOf('%')));
        // Plain text after \item gets no colour span.
        assertEquals(0, colorAt(editor, editor.getText().toString().indexOf("A")));
        assertTrue(editor.getPaddingLeft() > onePlace);
        // Typing, Enter and Tab all mark the text as changed.
        assertTrue(editorFragment(c).isTextChanged());

        // Without line numbers and highlighting the editor only keeps a small margin and no colours.
        prefs().edit().putBoolean("prefEnableLineNumbers", false).putBoolean("prefEnableSyntaxHighlighting", false).commit();
        // Pausing and resuming applies the changed preferences without recreating the activity.
        c.pause().resume();
        editor = textArea(c);
        draw(editor);
        // The margin without line numbers is narrower than the one-digit padding measured earlier.
        assertTrue(editor.getPaddingLeft() < onePlace);
        assertEquals(0, colorAt(editor, 0));
    }

    /**
     * Opens the outline drawer with the home button, as the user does (closing it first if it is
     * open): when it starts to slide open the outline is filled and its buttons are bound.
     */
    static ViewGroup openDrawer(ActivityController<LocalEditorActivity> c) {
        // Settles any slide in progress first so isDrawerOpen gives the final state.
        DrawerLayout drawer = c.get().findViewById(R.id.drawer_layout);
        slide(drawer);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            // Home closes an open drawer; after the slide it is closed, so the next click opens it
            // and its slide-open handling runs again.
            assertTrue(shadowOf(c.get()).clickMenuItem(android.R.id.home));
            slide(drawer);
        }
        assertTrue(shadowOf(c.get()).clickMenuItem(android.R.id.home));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return c.get().findViewById(R.id.outline);
    }

    /** Runs the frames of the drawer's slide (Robolectric draws none by itself). */
    static void slide(DrawerLayout drawer) {
        // 40 frames of 16 ms give 640 ms of looper time; computeScroll moves the drawer one step
        // each frame.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    static void click(ActivityController<LocalEditorActivity> c, int id) {
        // performClick runs the listener, and the idle runs what it posts.
        c.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void undoAndRedoFromTheToolbar() throws Exception {
        project("Undo", "document.tex", "ab");
        ActivityController<LocalEditorActivity> c = openFromList("Undo");
        DorberixEditor editor = textArea(c);
        // The search button in the drawer shows the toolbar that holds undo and redo.
        openDrawer(c);
        click(c, R.id.btnSearch);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.toolbarActions).getVisibility());

        // Caret at the end of "ab".
        editor.setSelection(2);
        // "c" and "d" typed one after the other at the caret; the undos below show they form one
        // step.
        type(editor, "c");
        type(editor, "d");
        // Deleting the first character is a separate step: "bcd".
        editor.getText().delete(0, 1);
        assertEquals("bcd", editor.getText().toString());

        // The first undo restores the deleted "a", the second removes "cd" at once, the third
        // finds nothing left and changes nothing.
        click(c, R.id.btnUndo);
        assertEquals("abcd", editor.getText().toString());
        click(c, R.id.btnUndo);
        assertEquals("ab", editor.getText().toString());
        click(c, R.id.btnUndo);
        assertEquals("ab", editor.getText().toString());
        // One redo brings back "cd" with the caret after it, at 4.
        click(c, R.id.btnRedo);
        assertEquals("abcd", editor.getText().toString());
        assertEquals(4, editor.getSelectionStart());

        // A new edit after an undo drops what could have been redone.
        click(c, R.id.btnUndo);
        type(editor, "x");
        click(c, R.id.btnRedo);
        assertEquals("x", editor.getText().toString().replace("ab", ""));

        // Typing at another place at once is a step of its own.
        String text = editor.getText().toString();
        // Moving the caret to 0 and typing there makes a step apart from the "x" typed before.
        editor.setSelection(0);
        type(editor, "y");
        // Undo removes only the "y".
        click(c, R.id.btnUndo);
        assertEquals(text, editor.getText().toString());
    }

    /** Pro, set by test code alone: the build itself always answers unpaid. */
    @Implements(Validator.class)
    public static class ShadowPro {
        @Implementation
        protected static boolean isVerbTeXPro() {
            return true;
        }
    }

    static void key(DorberixEditor editor, int keyCode) {
        // Key-down with no meta state, as a hardware key sends.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noCodeCompletionUnpaid() throws Exception {
        project("Free", "document.tex", "");
        ActivityController<LocalEditorActivity> c = openFromList("Free");
        // Typed prefix of \section with no shadow in place.
        type(textArea(c), "\\secti");
        assertEquals(View.GONE, c.get().findViewById(R.id.llCodeCompletion).getVisibility());
    }

    @Test
    @Config(shadows = ShadowPro.class, instrumentedPackages = "dorberix.verbtex.common.utility")
    public void codeCompletionForProWithItsPreference() throws Exception {
        project("Pro", "document.tex", "");
        ActivityController<LocalEditorActivity> c = openFromList("Pro");
        DorberixEditor editor = textArea(c);
        View list = c.get().findViewById(R.id.llCodeCompletion);

        // With the shadow the same prefix shows the completion list.
        type(editor, "\\secti");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Enter picks the completion, replacing "\secti" with "\section" and hiding the list.
        key(editor, KeyEvent.KEYCODE_ENTER);
        assertEquals("\\section", editor.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        // \begin gets its \end, with the line between indented.
        type(editor, "\n\\begin{ite");
        assertEquals(View.VISIBLE, list.getVisibility());
        key(editor, KeyEvent.KEYCODE_ENTER);
        // The completion adds the \end line and an indented empty line between.
        assertEquals("\\section\n\\begin{itemize}\n    \n\\end{itemize}", editor.getText().toString());
        // The caret ends after the four spaces of the middle line.
        assertEquals(editor.getText().toString().indexOf("    ") + 4, editor.getSelectionStart());

        // The preferences screen offers the switch to Pro; off, no list comes up.
        PreferenceFragmentCompat preferences = preferences(c);
        // The switch is a checkbox preference under "prefEnableCodeCompletion".
        CheckBoxPreference completion = preferences.findPreference("prefEnableCodeCompletion");
        // Clicking turns the default-on switch off; the assert reads with default true, so only a
        // stored false passes.
        completion.performClick();
        assertFalse(prefs().getBoolean("prefEnableCodeCompletion", true));
        // Back in the editor, the same prefix must no longer bring up the list.
        back(preferences, c);
        type(editor, "\\secti");
        assertEquals(View.GONE, list.getVisibility());
    }

    static void gotoLine(ActivityController<LocalEditorActivity> c, String line) {
        // Opens the go-to-line dialog, enters the text, presses OK and checks the dialog is gone,
        // which holds for invalid input too.
        shadowOf(c.get()).clickMenuItem(R.id.menuItemGoToLine);
        DialogFragment dialog = dialog(c, "dialog_goto_line");
        ((EditText) dialog.getView().findViewById(R.id.etGoToLine)).setText(line);
        dialog.getView().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void goToLine() throws Exception {
        project("Lines", "document.tex", TEX);
        ActivityController<LocalEditorActivity> c = openFromList("Lines");
        DorberixEditor editor = textArea(c);
        gotoLine(c, "3");
        assertEquals(TEX.indexOf("\\section"), editor.getSelectionStart());
        // A line number that is not a positive whole number leaves the caret where it is.
        gotoLine(c, "0");
        gotoLine(c, "1.5");
        gotoLine(c, "");
        assertEquals(TEX.indexOf("\\section"), editor.getSelectionStart());
        // A line past the end puts the caret at the end of the text, TEX.length().
        gotoLine(c, "99");
        assertEquals(TEX.length(), editor.getSelectionStart());
    }

    @Test
    public void searchAndReplaceFromTheDrawer() throws Exception {
        // "Cat" at 0, "cat" at 4 and at 8.
        project("Search", "document.tex", "Cat cat\ncat");
        ActivityController<LocalEditorActivity> c = openFromList("Search");
        DorberixEditor editor = textArea(c);
        openDrawer(c);
        click(c, R.id.btnSearch);
        // Showing the search bar is stored, so it stays as the user left it.
        assertTrue(prefs().getBoolean("prefIsToolbarActionsShown", false));
        ((EditText) c.get().findViewById(R.id.etSearchNext)).setText("CAT");
        ((EditText) c.get().findViewById(R.id.etReplaceNext)).setText("dog");

        // The search ignores case and wraps around at the end.
        editor.setSelection(0);
        // With the caret at 0 the first hit is at 4 to 7, so the match at the caret is skipped;
        // the next is at 8, then the search wraps to 0.
        click(c, R.id.btnSearchNext);
        assertEquals(4, editor.getSelectionStart());
        assertEquals(7, editor.getSelectionEnd());
        click(c, R.id.btnSearchNext);
        assertEquals(8, editor.getSelectionStart());
        click(c, R.id.btnSearchNext);
        assertEquals(0, editor.getSelectionStart());

        // Replace swaps the found text and goes on to the next one.
        click(c, R.id.btnReplaceNext);
        assertEquals("dog cat\ncat", editor.getText().toString());
        assertEquals(4, editor.getSelectionStart());
        // Two more replacements cover the matches at 4 and 8.
        click(c, R.id.btnReplaceNext);
        click(c, R.id.btnReplaceNext);
        assertEquals("dog dog\ndog", editor.getText().toString());

        // The search bar stays hidden or shown as the user left it.
        openDrawer(c);
        // A second click hides the search bar again.
        click(c, R.id.btnSearch);
        assertEquals(View.GONE, c.get().findViewById(R.id.toolbarActions).getVisibility());
    }

    @Test
    public void specialCharacterKeysInsertTheirText() throws Exception {
        project("Keys", "document.tex", "ab");
        ActivityController<LocalEditorActivity> c = openFromList("Keys");
        DorberixEditor editor = textArea(c);
        openDrawer(c);
        // The drawer's keys button shows the custom key toolbar.
        click(c, R.id.btnKeys);
        ViewGroup keys = c.get().findViewById(R.id.llCustomKeys);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.toolbarCustomKeys).getVisibility());

        // Caret between "a" and "b".
        editor.setSelection(1);
        // Every key labelled exactly backslash, brace or dollar is clicked in list order, giving
        // "a\{$b", so the caret moves past each insert.
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (((TextView) keys.getChildAt(i)).getText().toString().matches("[\\\\{$]"))
                keys.getChildAt(i).performClick();
        }
        assertEquals("a\\{$b", editor.getText().toString());
        // A key replaces the selection.
        editor.setSelection(0, 1);
        keys.getChildAt(0).performClick();
        assertEquals(((TextView) keys.getChildAt(0)).getText() + "\\{$b", editor.getText().toString());
        assertTrue(editorFragment(c).isTextChanged());
    }

    @Test
    @Config(shadows = ShadowPro.class, instrumentedPackages = "dorberix.verbtex.common.utility")
    public void proHasNoProjectOrDocumentLimit() throws Exception {
        // Four extra projects, plus Big with three documents.
        for (String name : new String[]{"P1", "P2", "P3", "P4"})
            project(name, "document.tex", TEX);
        File dir = project("Big", "a.tex", TEX, "b.tex", TEX, "c.tex", TEX);
        ActivityController<LocalEditorActivity> c = openFromList("Big");
        // The test expects 0 from getLimitDocument for Pro.
        assertEquals(0, c.get().getLimitDocument());
        // Adding "dd" is expected to create dd.tex in the project folder.
        EditorProjectTest.addDocument(c, "dd", "");
        waitFor(() -> new File(dir, "dd.tex").isFile());
    }

    /**
     * read with checked exceptions wrapped, for use inside waitFor's lambdas.
     */
    static String read0(File file) {
        try {
            return read(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
