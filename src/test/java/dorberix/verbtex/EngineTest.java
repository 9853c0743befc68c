/*
 * Tests the Verbnox engine in two ways: the lexer, the .tex parser and the BibTeX parser are
 * called directly on strings, while whole documents go through compile, which runs VerbnoxWrapper
 * and returns the drawing operations recorded on each canvas of the shadowed PDF document. The
 * helpers texts, joined and text reduce a page to its non-empty text draws, so assertions can
 * compare the drawn words, their order, sizes, faces and coordinates. compile also rebuilds the
 * messages field, so any check of messages must follow the compile call it concerns. The parser
 * test resets PdfState itself because it reads PdfState.messages directly.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import dorberix.verbnox.VerbnoxMessage;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbnox.bib.lexer.BibtexLexer;
import dorberix.verbnox.bib.parser.BibtexEntry;
import dorberix.verbnox.bib.parser.BibtexField;
import dorberix.verbnox.bib.parser.BibtexParser;
import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.Parser;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.PdfUtility;
import dorberix.verbnox.pdf.ProjectInfo;
import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.TextData;
import shadows.ShadowPdfDocument;
import shadows.ShadowPdfDocument.Op;

/** The Verbnox engine's rules, part by part; documents go through VerbnoxWrapper as the app runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    private static final String BEGIN = "\\documentclass{article}\n\\begin{document}\n", END = "\\end{document}\n";

    private final List<String> messages = new ArrayList<>();

    /** Files as id, text pairs (ids ending in .bib are bib files); the pages' drawing calls, or null without a PDF. */
    private List<List<Op>> compile(String... files) {
        Application app = RuntimeEnvironment.getApplication();
        GeneratePdfData data = new GeneratePdfData();
        // Files come in id, text pairs, so the argument count must be even; compile() with no
        // arguments sends no files at all.
        for (int i = 0; i < files.length; i += 2) {
            // Only the id suffix decides the kind, e.g. ("refs.bib", text) becomes a BibData and
            // ("main.tex", text) a TextData.
            if (files[i].endsWith(".bib")) {
                BibData bib = new BibData();
                bib.id = files[i];
                bib.text = files[i + 1];
                data.bibFiles.add(bib);
            } else {
                TextData tex = new TextData();
                tex.id = files[i];
                tex.text = files[i + 1];
                data.tex.add(tex);
            }
        }
        File pdf = new File(app.getFilesDir(), "out.pdf");
        // Removing the file from any earlier run means that pdf.exists() below tells whether this
        // run wrote one.
        pdf.delete();
        // The progress callback is ignored; the messages and the output file are read as soon as
        // execute returns.
        VerbnoxWrapper.getInstance().execute(app, data, state -> { }, app.getFilesDir(), pdf);
        // Clearing first keeps messages from earlier runs out of this test's assertions.
        messages.clear();
        for (VerbnoxMessage m : VerbnoxWrapper.getInstance().getVerbnoxMessages()) {
            messages.add(m.level + " " + m.text + (m.metaInfo == null ? "" : " @" + m.metaInfo.file + ":" + m.metaInfo.line));
        }
        // A run that ends in an error writes no file, which the tests see as null.
        if (!pdf.exists()) return null;
        // The PdfDocument is reached through the PdfUtility instance from Injector, and
        // Shadow.extract yields the test shadow that recorded each canvas's ops.
        ShadowPdfDocument document = Shadow.extract(Injector.inject(PdfUtility.class).pdfDocument);
        return document.canvases.stream().map(canvas -> canvas.ops).collect(Collectors.toList());
    }

    private static List<Op> texts(List<Op> page) {
        // Empty text draws are dropped, so joined never shows empty segments between bars.
        return page.stream().filter(op -> op.kind.equals("text") && !op.text.isEmpty()).collect(Collectors.toList());
    }

    private static String joined(List<Op> page) {
        // The bar keeps draw boundaries visible, e.g. "1 |One" shows that the section number and
        // its trailing space are drawn apart from the title.
        return texts(page).stream().map(op -> op.text).collect(Collectors.joining("|"));
    }

    private static Op text(List<Op> page, String text) {
        // Returns the first exact match only; the AssertionError carries the missing text, so a
        // failure names the word that was not drawn.
        return texts(page).stream().filter(op -> op.text.equals(text)).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    private static String tokens(String input) {
        // Each token becomes TYPE:value@indexStart, with newlines escaped so the whole list stays
        // on one line.
        return new Lexer().tokenize(input).stream().map(t -> t.type + ":" + t.value.replace("\n", "\\n") + "@" + t.indexStart)
                .collect(Collectors.joining(" "));
    }

    @Test
    public void lexerSplitsCommandsGroupsMathAndComments() {
        // Traced offsets: "\section" covers 0 to 7, so "*" is at 8; "ab12" splits into letters and
        // digits at 17 and 19; "% note" starts at 21 and the newline at 27 gives no token, so "$"
        // is at 28; "&" outside a table is plain TEXT.
        assertEquals("COMMAND:\\section@0 TEXT:*@8 L_CURLY:{@9 TEXT:Intro@10 R_CURLY:}@15 SPACE: @16 TEXT:ab@17 TEXT:12@19 "
                + "COMMENT:% note@21 MATH:$@28 TEXT:x@29 SUPER_SCRIPT:^@30 TEXT:2@31 SUB_SCRIPT:_@32 TEXT:i@33 MATH:$@34 "
                + "SPACE: @35 TEXT:a@36 TEXT:&@37 TEXT:b@38",
                tokens("\\section*{Intro} ab12% note\n$x^2_i$ a&b"));
        // A command ends at the first non-letter; one other character makes a command of its own; \[ \] \( \) open math.
        assertEquals("COMMAND:\\geq@0 TEXT:1@4 COMMAND:\\{@5 COMMAND:\\\\@7 MATH:\\[@9 PIPE:|@11 L_BRACKET:[@12 R_BRACKET:]@13",
                tokens("\\geq1\\{\\\\\\[|[]"));
    }

    @Test
    public void parserBuildsBlocksWithLinesAndInlinesInputs() throws Exception {
        // Clears the engine's shared state, including the messages read at the end of this test.
        PdfState.reset(null);
        ProjectInfo project = new ProjectInfo();
        TextData chapter = new TextData();
        chapter.id = "chap/one.tex";
        chapter.text = "Included \\textbf{text}";
        // Only files listed here can be found by \input; the ids include folder and extension.
        project.texFiles = List.of(chapter);
        project.bibFiles = List.of();
        // "/chap/one" still resolves to chap/one.tex despite the leading slash, and "missing" is
        // looked up as missing.tex.
        List<ParseItem> items = new Parser("main.tex").parse(new Lexer().tokenize(
                "% comment\n\\section* {A {b}}\n\\input{/chap/one}\n\\input{missing}"), project);

        ParseItem section = items.get(0);
        assertEquals("\\section", section.value);
        assertTrue(section.isStarred);
        assertEquals(1, section.reqArgCount);
        assertEquals(2, section.metaInfo.line);
        // The argument group also follows the command as its own BLOCK item; its content is in
        // reqArgs, where the nested {b} is the third element.
        ParseItem block = items.get(2);
        assertEquals(TokenType.BLOCK, block.type);
        assertEquals("A", block.reqArgs.get(0).value);
        assertEquals(TokenType.BLOCK, block.reqArgs.get(2).type);
        assertEquals("b", block.reqArgs.get(2).reqArgs.get(0).value);

        // \input is replaced by the parsed file, whose items carry its name and lines.
        List<String> rest = new ArrayList<>();
        // Each item is recorded as TYPE:value@file:line, so the origin of every item is checked.
        for (ParseItem item : items.subList(3, items.size())) rest.add(item.type + ":" + item.value + "@" + item.metaInfo.file + ":" + item.metaInfo.line);
        // The resolved \input is gone and chap/one.tex's items sit in its place with their own
        // file and line, while the unresolved \input{missing} stays as a COMMAND and BLOCK on
        // main.tex:4.
        assertEquals("[SPACE:\n@main.tex:3, TEXT:Included@chap/one.tex:1, SPACE: @chap/one.tex:1, COMMAND:\\textbf@chap/one.tex:1, "
                + "BLOCK:null@chap/one.tex:1, SPACE:\n@main.tex:4, COMMAND:\\input@main.tex:4, BLOCK:null@main.tex:4]",
                rest.toString());
        // The newest message is last, so the missing file's report is checked there.
        assertEquals("Could not find .tex file: missing.tex.", PdfState.messages.get(PdfState.messages.size() - 1).text);

        // An empty file leaves the \input after it to be read.
        PdfState.reset(null);
        TextData empty = new TextData();
        empty.id = "empty.tex";
        empty.text = "";
        project.texFiles = List.of(chapter, empty);
        // "Included" coming first shows that the empty file added no items and the second \input
        // still expanded.
        items = new Parser("main.tex").parse(new Lexer().tokenize("\\input{empty}\\input{chap/one}"), project);
        assertEquals("Included", items.get(0).value);
    }

    @Test
    public void bibParserReadsEntriesAndFieldValues() throws Exception {
        // Raw text is tokenized by BibtexLexer, then grouped into entries by BibtexParser.
        List<BibtexEntry> entries = new BibtexParser(new BibtexLexer(
                "@article{key1,\n  author = \"Ann  Author\",\n  title = {On {Nested} Braces},\n  year = 2001,\n}\n"
                        + "@BOOK{Key2, title={Two}}").tokenize()).parse();
        assertEquals(2, entries.size());
        assertEquals("article", entries.get(0).getType());
        assertEquals("key1", entries.get(0).getReference());
        List<String> fields = new ArrayList<>();
        for (BibtexField field : entries.get(0).fields) {
            fields.add(field.getValues().stream().map(v -> v.type + ":" + v.value).collect(Collectors.joining(",")));
        }
        // Values are split into STRING and SPACE parts: the double space in the quoted author
        // gives two SPACE values, the inner braces of {Nested} leave only the word, the bare 2001
        // is a STRING, and the trailing comma before } is accepted.
        assertEquals("[STRING:Ann,SPACE: ,SPACE: ,STRING:Author, STRING:On,SPACE: ,STRING:Nested,SPACE: ,STRING:Braces, STRING:2001]",
                fields.toString());
        // Entry type and key keep the case they were written in.
        assertEquals("BOOK", entries.get(1).getType());
        assertEquals("Key2", entries.get(1).getReference());
        assertEquals("Two", entries.get(1).fields.get(0).getValues().get(0).value);

        // A key after a space, and an entry without fields, leave the next entry whole.
        entries = new BibtexParser(new BibtexLexer("@misc{ k3}\n@book{k4, title={Four}}").tokenize()).parse();
        // One string covers all three values: k3's key despite the space before it, then k4's key
        // and its field.
        assertEquals("k3 k4 Four", entries.get(0).getReference() + " " + entries.get(1).getReference() + " "
                + entries.get(1).fields.get(0).getValues().get(0).value);
    }

    @Test
    public void sectionsAndListsAreNumberedByLevel() {
        // A single page is expected, so get(0) holds every heading and list item.
        List<Op> page = compile("main.tex", BEGIN + "\\section{One}\n\\subsection{Sub}\n\\subsubsection{Subsub}\n\\section*{Star}\n"
                + "\\section{Two}\n\\subsection{Again}\n"
                + "\\begin{itemize}\n\\item A\n\\begin{itemize}\n\\item B\n\\begin{itemize}\n\\item C\n\\end{itemize}\n\\end{itemize}\n\\end{itemize}\n"
                + "\\begin{enumerate}\n\\item X\n\\begin{enumerate}\n\\item Y\n\\item Z\n\\begin{enumerate}\n\\item V\n\\item W\n\\item Q\n\\item R\n"
                + "\\end{enumerate}\n\\end{enumerate}\n\\end{enumerate}\n"
                + "\\begin{description}\n\\item[Term] Meaning\n\\end{description}\n" + END).get(0);
        // Headings are numbered by depth, the starred one is not; bullets change per nesting level
        // (•, –, ∗) and enumerations use 1., (a) and i. styles, with the count carried within a
        // level: V to R run i. to iv. Every page in these tests ends with a drawn "1".
        assertEquals("1 |One|1.1 |Sub|1.1.1 |Subsub|Star|2 |Two|2.1 |Again|•|A|–|B|∗|C|1.|X|(a)|Y|(b)|Z|i.|V|ii.|W|iii.|Q|iv.|R"
                + "|Term |Meaning|1", joined(page));
        // Heading sizes fall by level: 14.4 for a section, 12 for a subsection, 10 below that.
        assertEquals(14.4f, text(page, "One").textSize, 0);
        assertEquals(12f, text(page, "Sub").textSize, 0);
        assertEquals(10f, text(page, "Subsub").textSize, 0);
        assertTrue(text(page, "Star").typeface.isBold());
        assertTrue(text(page, "Term ").typeface.isBold());
        // Each level indents by 24 more.
        assertEquals(24, text(page, "B").c[0] - text(page, "A").c[0], 0.5);
    }

    @Test
    public void tabularPutsCellsInColumnsWithRules() {
        List<Op> page = compile("main.tex", BEGIN + "\\begin{table}\n\\begin{tabular}{|l|l|}\n\\hline\nLeft & Right \\\\\n\\hline\nlonger cell & x \\\\\n"
                + "\\hline\n\\end{tabular}\n\\caption{Numbers}\n\\label{tab:n}\n\\end{table}\nTable \\ref{tab:n}.\n" + END).get(0);
        // In the ops, c[0] is x and c[1] is y; "longer cell" is drawn as two ops, "longer" and
        // "cell".
        Op left = text(page, "Left"), right = text(page, "Right"), x = text(page, "x"), cell = text(page, "longer");
        assertEquals(left.c[1], right.c[1], 0);
        assertEquals(cell.c[0], left.c[0], 0);
        assertEquals(right.c[0], x.c[0], 0);
        // y grows down the page, so the second row has the larger y.
        assertTrue(x.c[1] > left.c[1]);
        // The second column begins after the widest first-column cell, not at a fixed offset.
        assertTrue("second column after the longest first cell", right.c[0] > text(page, "cell").c[0]);
        List<Op> lines = page.stream().filter(op -> op.kind.equals("line")).collect(Collectors.toList());
        // Horizontal rules (y1 == y2) come from the three \hline; vertical ones (x1 == x2) from
        // the three bars in |l|l|.
        assertEquals(3, lines.stream().filter(l -> l.c[1] == l.c[3]).count());
        assertEquals(3, lines.stream().filter(l -> l.c[0] == l.c[2]).count());
        // Cell text starts 8 right of the rule before its column.
        assertEquals(8, left.c[0] - lines.stream().filter(l -> l.c[0] == l.c[2]).mapToDouble(l -> l.c[0]).min().getAsDouble(), 0.5);
        // The caption is drawn as one op with its number, and \ref{tab:n} below gives that same 1.
        assertEquals("Table 1: Numbers", text(page, "Table 1: Numbers").text);
        assertTrue(joined(page).endsWith("|Table|1|.|1"));

        // A row with more cells than the format has columns is still set.
        assertEquals("a|b|c|1", joined(compile("main.tex", BEGIN + "\\begin{tabular}{l}\na & b & c \\\\\n\\end{tabular}\n" + END).get(0)));
    }

    @Test
    public void mathSetsScriptsFractionsAndSymbols() {
        List<Op> page = compile("main.tex", BEGIN + "$x^2 + y_{ij} = \\frac{1}{n} \\alpha \\leq \\Gamma \\sin \\foo$\n\\[ a \\cdot b \\]\n" + END).get(0);
        // Commands become symbols (\alpha to α, \leq to ≤, \cdot to ·), \sin is drawn as "sin",
        // the fraction's numerator precedes its denominator, and the unknown \foo draws nothing.
        assertEquals("x|2|+|y|i|j|=|1|n|α|≤|Γ|sin|a|·|b|1", joined(page));
        Op x = text(page, "x"), two = text(page, "2"), i = text(page, "i"), one = text(page, "1"), n = text(page, "n");
        // Scripts are drawn at half the base size.
        assertEquals(x.textSize / 2, two.textSize, 0);
        // A smaller y is higher on the page.
        assertTrue("superscript raised", two.c[1] < x.c[1]);
        assertTrue("subscript lowered", i.c[1] > x.c[1]);
        // Numerator and denominator start at the same x, one above the other.
        assertTrue("numerator over denominator", one.c[1] < n.c[1] && one.c[0] == n.c[0]);
        // The fraction bar is a horizontal line whose y lies between the numerator and the
        // denominator.
        assertTrue(page.stream().anyMatch(op -> op.kind.equals("line") && op.c[1] == op.c[3] && op.c[1] > one.c[1] && op.c[1] < n.c[1]));
        // Letters are set in the italic face, symbols in the math face.
        assertTrue(text(page, "α").typeface.isItalic());
        assertFalse(text(page, "≤").typeface.isItalic());
        // Display math is centred on the text block (120 + 370 / 2).
        Op a = text(page, "a"), b = text(page, "b");
        // The midpoint of the two letters is allowed to miss 305 by up to 3.
        assertEquals(305, (a.c[0] + b.c[0] + 5) / 2, 3);
        // Level 1 is a warning; \foo sits on the third line of main.tex because BEGIN takes two.
        assertTrue(messages.contains("1 Command \\foo not supported in math mode. Ignore. @main.tex:3"));
    }

    @Test
    public void refsAndCitationsAreNumberedAndListed() {
        List<Op> page = compile("main.tex", BEGIN + "\\begin{figure}\n\\caption{Pic}\n\\label{fig:a}\n\\end{figure}\n"
                        + "See \\ref{fig:a}, \\ref{none}, \\cite{b2} \\cite{A1} \\cite{b2} \\cite{zz}.\n\\bibliography{refs}\n" + END,
                "refs.bib", "@article{a1, author = \"Ann Author\", title = {First}, year = 2001}\n\n@book{b2, title={Book Two}, publisher = {Pub}}\n"
                        + "@misc{c3, title = {Never cited}}\n").get(0);
        // Citation numbers follow first use: b2 gets [1], A1 matches key a1 and gets [2], the
        // repeated b2 reuses [1], and unknown refs and keys draw "?". The list holds only cited
        // entries, in number order, so c3 is left out; a book shows title and publisher, an
        // article author, title and year.
        assertEquals("Figure 1: Pic|See|1|,|?|,|[1]|[2]|[1]|?|.|References|[1]|Book|Two,|Pub|[2]|Ann|Author,|First,|2001|1", joined(page));
        assertTrue(text(page, "References").typeface.isBold());
        assertTrue(messages.contains("0 Process: refs.bib. @main.tex:8"));
    }

    @Test
    public void missingPartsAreReportedAsWarningsOrErrors() {
        // A missing image is only a warning: the PDF is still written, with one page.
        assertEquals(1, compile("main.tex", BEGIN + "Text\n\\includegraphics{nopic}\n" + END).size());
        assertTrue(messages.contains("1 Image nopic not found."));

        // Without \begin{document} no PDF is written and a level 2 error is the last message.
        assertNull(compile("main.tex", "\\documentclass{article}\nText\n"));
        assertEquals("2 Missing \\begin{document}.", messages.get(messages.size() - 1));

        // An unclosed environment is also a level 2 error and stops the PDF.
        assertNull(compile("main.tex", BEGIN + "\\begin{itemize}\n\\item x\n" + END));
        assertEquals("2 Missing \\end{itemize}.", messages.get(messages.size() - 1));
        // The run after it starts its lists at the top level again.
        assertEquals("•|y|1", joined(compile("main.tex", BEGIN + "\\begin{itemize}\n\\item y\n\\end{itemize}\n" + END).get(0)));

        // With no files there is no main file, reported under the "[generate]" tag.
        assertNull(compile());
        assertEquals("2 [generate] No main file found.", messages.get(messages.size() - 1));
    }
}
