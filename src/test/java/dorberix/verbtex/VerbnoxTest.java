/*
 * Drives the offline compile path under Robolectric with native graphics: a Local/paper project is
 * filled with sources, opened from the local project list and compiled from the editor's generate
 * menu item. The resulting PDF is checked with PDFBox, engine log rows are tapped to move the
 * editor's cursor, and the in-app viewer is paged, zoomed and shared. The help screen's tabs are
 * compared with the engine's command tables. Each next activity is built by hand from the intent
 * the shadow recorded as started.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTabHost;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import dorberix.verbnox.TexCommands;
import dorberix.verbnox.utility.Constant;
import dorberix.verbtex.frontend.HelpActivity;
import dorberix.verbtex.frontend.LogVerbnoxActivity;
import dorberix.verbtex.frontend.PDFViewerActivity;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.local.LocalEditorActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.pdf.ZoomableImageView;

/** Offline PDF, engine log, PDF viewer and help: from the editor or the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerbnoxTest {
    private Application app;
    private File project;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        project = new File(app.getExternalFilesDir(null), "Local/paper");
        project.mkdirs();
        // Offline compilation is switched on before any activity is built, so the generate item
        // compiles on the device.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefIsOfflineCompilationEnabled", true).commit();
    }

    /**
     * Returns the first non-null value the supplier yields, with null meaning not yet; after 1500
     * rounds 20 ms apart (about 30 s) it throws an AssertionError.
     */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private void write(String name, String... lines) throws Exception {
        Files.writeString(new File(project, name).toPath(), String.join("\n", lines) + "\n");
    }

    /** Opens the project from the local project list, as a tap on it does. */
    private ActivityController<LocalEditorActivity> openEditor() throws Exception {
        // The list may fill in later, so await waits for a first row before tapping row 0; the
        // editor is then built from the intent that tap started.
        LocalProjectListActivity list = Robolectric.buildActivity(LocalProjectListActivity.class).setup().get();
        ListView projects = list.findViewById(R.id.lvProjects);
        await(() -> projects.getCount() > 0 ? true : null);
        projects.performItemClick(null, 0, 0);
        ActivityController<LocalEditorActivity> editor =
                Robolectric.buildActivity(LocalEditorActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        await(() -> editor.get().findViewById(R.id.mainTextArea));
        return editor;
    }

    private Intent generate(Activity editor) throws Exception {
        // clickMenuItem is false when the item is missing or disabled; compiling does not finish
        // at once, so the started intent (PDF app, viewer or log) is awaited.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF));
        return await(() -> shadowOf(editor).getNextStartedActivity());
    }

    private File pdf() {
        // The PDF is written beside the project folder, named with the paper_ prefix and the .pdf
        // suffix; exactly one must be there.
        File[] pdfs = project.getParentFile().listFiles((dir, name) -> name.startsWith("paper_") && name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        return pdfs[0];
    }

    /**
     * Page numbers here start at 1, and all whitespace is removed before comparing.
     */
    private static String pageText(PDDocument document, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        // The stand-in writes the text in a Helvetica, not in the fonts it was measured with: word gaps vary.
        return stripper.getText(document).replaceAll("\\s+", "");
    }

    /**
     * Matches a row on its whole text and fails instead of returning null when none matches.
     */
    private static TextView row(LinearLayout rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if (row.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void editorGeneratesPdfOfflineAndOpensIt() throws Exception {
        // One document covering sections, both list kinds, a ruled table, inline math, a figure, a
        // reference to it, a citation resolved from refs.bib and a page break.
        write("main.tex", "\\documentclass{article}", "\\begin{document}", "\\section{Introduction}",
                "Hello world, see \\cite{knuth84}.", "\\subsection{Lists}",
                "\\begin{itemize}", "\\item First point", "\\end{itemize}",
                "\\begin{enumerate}", "\\item Alpha", "\\item Beta", "\\end{enumerate}",
                "\\section{Tables}", "\\begin{tabular}{|l|l|}", "\\hline", "Name & Value \\\\", "\\hline", "Pi & 3.14 \\\\", "\\hline", "\\end{tabular}",
                "\\section{Math}", "Inline $a^2 + b_1 = \\frac{x}{y}$ done.",
                "\\begin{figure}", "\\includegraphics[width=2cm]{pic}", "\\caption{A picture}", "\\label{fig:pic}", "\\end{figure}",
                "See Figure \\ref{fig:pic}.", "\\newpage", "Second page.", "\\bibliography{refs}", "\\end{document}");
        write("refs.bib", "@book{knuth84,", "  author = {Donald Knuth},", "  title = {The TeXbook},", "  year = 1984", "}");
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        // A 20 by 10 image with one red pixel, found by includegraphics{pic} as pic.png.
        image.setRGB(0, 0, 0xff0000);
        ImageIO.write(image, "png", new File(project, "pic.png"));

        Activity editor = openEditor().get();
        Intent view = generate(editor);

        // No side panel on this screen: FileOpener hands the PDF to a viewer app.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(view.getData().getPath().endsWith(pdf().getName()));
        try (PDDocument document = Loader.loadPDF(pdf())) {
            assertEquals(2, document.getNumberOfPages());
            String first = pageText(document, 1);
            // Expected texts without spaces: [1] is the citation label, headings carry their
            // numbers, and the fraction's parts come out as separate text, so only the fragments
            // around it are checked.
            for (String text : new String[]{"1Introduction", "Helloworld,see[1].", "1.1Lists", "•Firstpoint", "1.Alpha", "2.Beta",
                    "2Tables", "NameValue", "Pi3.14", "3Math", "Inlinea2+b", "=x", "ydone.", "Figure1:Apicture", "SeeFigure1."}) {
                assertTrue(text + " in " + first, first.contains(text));
            }
            // The first page ends with its page number, 1; an XObject on it shows the picture was
            // embedded.
            assertTrue(first.endsWith("1"));
            assertTrue(document.getPage(0).getResources().getXObjectNames().iterator().hasNext());
            assertEquals("Secondpage.References[1]DonaldKnuth,TheTeXbook,19842", pageText(document, 2));
        }
    }

    @Test
    public void logListsEngineMessagesAndJumpsToTheLine() throws Exception {
        write("main.tex", "\\documentclass{article}", "\\begin{document}", "Some text.", "\\undefinedcmd{zz}", "\\end{document}");
        ActivityController<LocalEditorActivity> controller = openEditor();
        Activity editor = controller.get();
        assertEquals(Intent.ACTION_VIEW, generate(editor).getAction());

        // The drawer's log button opens the engine's log.
        DrawerLayout drawer = editor.findViewById(R.id.drawer_layout);
        drawer.openDrawer(android.view.Gravity.START);
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.btnAlert).performClick();
        Intent logIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(LogVerbnoxActivity.class.getName(), logIntent.getComponent().getClassName());
        // The editor is paused while the log is shown and resumed after its result arrives, as
        // when switching activities.
        controller.pause();

        LogVerbnoxActivity log = Robolectric.buildActivity(LogVerbnoxActivity.class, logIntent).setup().get();
        // Tapping a message finishes the log with result code 1500; receiveResult then passes that
        // result to the editor.
        row(log.findViewById(R.id.llLog), "Warn: Command \\undefinedcmd{zz} not supported yet. (main.tex, line: 4)").performClick();
        assertTrue(log.isFinishing());
        assertEquals(1500, shadowOf(log).getResultCode());

        shadowOf(editor).receiveResult(logIntent, 1500, shadowOf(log).getResultIntent());
        controller.resume();
        TextView text = editor.findViewById(R.id.mainTextArea);
        // The cursor must land at the start of the command named in the message.
        assertEquals(text.getText().toString().indexOf("\\undefinedcmd"), text.getSelectionStart());

        // A brace left open: the engine's error opens the log by itself.
        text.setText("\\documentclass{article}\n\\begin{document}\n\\textbf{Some text.\n\\end{document}\n");
        logIntent = generate(editor);
        assertEquals(LogVerbnoxActivity.class.getName(), logIntent.getComponent().getClassName());
        log = Robolectric.buildActivity(LogVerbnoxActivity.class, logIntent).setup().get();
        assertNotNull(row(log.findViewById(R.id.llLog), "Error: Unexpected end of document. Expected: R_CURLY. (main.tex, line: 5)"));
    }

    @Test
    public void pdfViewerShowsPagesZoomsAndShares() throws Exception {
        write("main.tex", "\\documentclass{article}", "\\begin{document}", "First page.", "\\newpage", "Second page.", "\\end{document}");
        // With checkActivities(true), starts resolve only to declared activities, so with no PDF
        // app the editor uses PDFViewerActivity; it is turned off again before sharing so the
        // chooser can start.
        shadowOf(app).checkActivities(true);
        Activity editor = openEditor().get();

        // With no PDF app on the device, the editor opens its own viewer.
        Intent viewer = generate(editor);
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // visible() attaches the window, so the pager lays out and creates its first page view.
        PDFViewerActivity activity = Robolectric.buildActivity(PDFViewerActivity.class, viewer).setup().visible().get();
        ViewPager2 pager = activity.findViewById(R.id.pdfView);
        assertEquals(2, pager.getAdapter().getItemCount());
        ZoomableImageView page = await(() -> pager.getChildCount() > 0 ? pager.getChildAt(0).findViewById(R.id.pageImgView) : null);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // Counts pixels whose red channel is under 128; more than 20 shows that text was drawn on
        // the page.
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
        assertTrue("page text rendered", dark > 20);

        // Index 0 of a Matrix's nine values is the X scale; zooming in must double it and zooming
        // out must bring back the fitted scale.
        float[] fitted = new float[9], zoomed = new float[9];
        page.getImageMatrix().getValues(fitted);
        assertTrue("page fitted to the view", fitted[0] > 0);
        activity.findViewById(R.id.btnZoomIn).performClick();
        page.getImageMatrix().getValues(zoomed);
        assertEquals(fitted[0] * 2, zoomed[0], 0.001);
        activity.findViewById(R.id.btnZoomOut).performClick();
        page.getImageMatrix().getValues(zoomed);
        assertEquals(fitted[0], zoomed[0], 0.001);

        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.btnPrev).performClick();
        assertEquals(0, pager.getCurrentItem());

        shadowOf(app).checkActivities(false);
        activity.findViewById(R.id.btnPdfShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT; its EXTRA_STREAM URI must open
        // through the resolver and give the same two-page PDF.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (PDDocument document = Loader.loadPDF(app.getContentResolver().openInputStream(stream).readAllBytes())) {
            assertEquals("Secondpage.2", pageText(document, 2));
        }
    }

    @Test
    public void launcherHelpListsEngineCommandsAndEnvironments() throws Exception {
        // The help screen is reached from the launcher's menu and built from the intent that click
        // started.
        VerbTexActivity launcher = AppTest.launcher();
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.menuItemHelp));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TextView general = help.findViewById(R.id.tvHelp);
        assertTrue(general.getText().toString().startsWith(help.getString(R.string.lblHelp)));

        FragmentTabHost tabs = help.findViewById(android.R.id.tabhost);
        // Switching tabs and idling lets the engine tab build its lists, which must hold one row
        // per entry in Constant's tables, with the TexCommands descriptions for section and
        // itemize among them.
        tabs.setCurrentTabByTag("tabHelpVerbnox");
        ShadowLooper.idleMainLooper();
        LinearLayout commands = help.findViewById(R.id.llHelpCommands);
        LinearLayout environments = help.findViewById(R.id.llHelpEnvironments);
        assertEquals(Constant.SUPPORTED_COMMANDS.length, commands.getChildCount());
        assertEquals(Constant.SUPPORTED_ENVIRONMENTS.length, environments.getChildCount());
        String section = null, itemize = null;
        for (dorberix.verbnox.TexCommand command : TexCommands.commands) {
            if (command.getCommand().equals("\\section")) section = command.getDescription();
            if (command.getCommand().equals("\\begin{itemize}")) itemize = command.getDescription();
        }
        assertNotNull(row(commands, section));
        assertNotNull(row(environments, itemize));
    }
}
