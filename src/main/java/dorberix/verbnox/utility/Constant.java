/*
 * Collects the typesetter's shared settings as static fields: the LaTeX environment and command
 * names it recognises, placeholder text, a font-size ladder, page, margin and spacing lengths, and
 * numeric codes for output-generation stages.
 */
package dorberix.verbnox.utility;

public class Constant {

    /**
     * Environment names are bare, as written inside \begin{...}. Each command entry below keeps
     * its leading backslash, which Java source doubles: the entry written with four backslashes is
     * the two-character line break \\, and others are a backslash followed by a space, a quote or
     * a symbol such as %.
     */
    public static final String[] SUPPORTED_ENVIRONMENTS = {
            "document",
            "titlepage",
            "flushleft",
            "flushright",
            "figure",
            "abstract",
            "center",
            "minipage",
            "itemize",
            "enumerate",
            "description",
            "table",
            "tabular",
            "array",
            "quotation",
            "quote",
            "math",
            "equation",
            "displaymath"
    };

    // Commands, math excluded
    public static final String[] SUPPORTED_COMMANDS = {
            "\\and",
            "\\blindtext",
            "\\bfseries",
            "\\em",
            "\\footnotesize",
            "\\scriptsize",
            "\\ssmall",
            "\\tiny",
            "\\small",
            "\\LARGE",
            "\\Large",
            "\\large",
            "\\HUGE",
            "\\Huge",
            "\\huge",
            "\\\\",
            "\\caption",
            "\\centering",
            "\\emph",
            "\\includegraphics",
            "\\item",
            "\\label",
            "\\LaTeX",
            "\\lipsum",
            "\\maketitle",
            "\\normalsize",
            "\\paragraph",
            "\\ref",
            "\\subparagraph",
            "\\section",
            "\\subsection",
            "\\subsubsection",
            "\\textbackslash",
            "\\textbf",
            "\\{",
            "\\}",
            "\\textit",
            "\\texttt",
            "\\verb",
            "\\vfill",
            "\\vspace",
            "\\ ",
            "\\underline",
            "\\par",
            "\\pagebreak",
            "\\clearpage",
            "\\newpage",
            "\\smallskip",
            "\\medskip",
            "\\bigskip",
            "\\linebreak",
            "\\newline",
            "\\ldots",
            "\\footnote",
            "\\bibliography",
            "\\addbibresource",
            "\\printbibliography",
            "\\cite",
            "\\chapter",
            "\\centerline",
            "\\fbox",
            "\\\"",
            "\\setlength",
            "\\title",
            "\\date",
            "\\author",
            "\\ss",
            "\\%",
            "\\_",
            "\\#",
            "\\$",
            "\\&",
            "\\renewcommand"
    };

    /**
     * This is the only non-final field here, so it can be reassigned at runtime and every later
     * reader sees the new value.
     */
    public static float FIRST_WORD_PADDING = 16.0f;
    /**
     * Text block: common indentation is stripped and source line breaks stay as newlines. Because
     * the closing quotes share the last line, there is no trailing newline.
     */
    public static final String DUMMY_TEXT = """
            Lorem ipsum dolor sit amet,
            consectetuer adipiscing elit. Ut purus elit, vestibulum ut, placerat ac, adipiscing
            vitae, felis. Curabitur dictum gravida mauris. Nam arcu libero,
            nonummy eget, consectetuer id, vulputate a, magna. Donec vehicula augue
            eu neque. Pellentesque habitant morbi tristique senectus et netus et
            malesuada fames ac turpis egestas. Mauris ut leo. Cras viverra metus
            rhoncus sem. Nulla et lectus vestibulum urna fringilla ultrices. Phasellus
            eu tellus sit amet tortor gravida placerat. Integer sapien est, iaculis in,
            pretium quis, viverra ac, nunc. Praesent eget sem vel leo ultrices bibendum.
            Aenean faucibus. Morbi dolor nulla, malesuada eu, pulvinar at,
            mollis ac, nulla. Curabitur auctor semper nulla. Donec varius orci eget
            risus. Duis nibh mi, congue eu, accumsan eleifend, sagittis quis, diam.
            Duis eget orci sit amet orci dignissim rutrum.""";

    // FONT SIZES
    public static final float FONT_SIZE_DEFAULT = 10.0f;
    /**
     * Below the default of 10 the sizes step by one, TINY 5 up to SMALL 9, though they are
     * declared out of order. From LARGE 12 up, each size is about 1.2 times the previous one,
     * rounded to one decimal; for example, 14.4 × 1.2 = 17.28, kept as 17.3.
     */
    public static final float FONT_SIZE_SCRIPT = 7.0f;
    public static final float FONT_SIZE_FOONTNOTE = 8.0f;
    public static final float FONT_SIZE_SSMALL = 6.0f;
    public static final float FONT_SIZE_TINY = 5.0f;
    public static final float FONT_SIZE_SMALL = 9.0f;
    public static final float FONT_SIZE_LARGE = 12.0f;
    public static final float FONT_SIZE_XLARGE = 14.4f;
    public static final float FONT_SIZE_XXLARGE = 17.3f;
    public static final float FONT_SIZE_HUGE = 20.7f;
    public static final float FONT_SIZE_XHUGE = 24.9f;
    public static final float FONT_SIZE_XXHUGE = 29.9f;

    // Skip sizes
    public static final float SMALL_SKIP_SPACING = 3.0f;
    /**
     * Skip gaps double at each step: 3, then 6, then 12.
     */
    public static final float MED_SKIP_SPACING = 6.0f;
    public static final float BIG_SKIP_SPACING = 12.0f;

    /**
     * 595 × 842 is the A4 sheet at 72 units per inch, the scale NumberUtility converts lengths
     * into.
     */
    public static final float DIN_A4_WIDTH = 595.0f;
    public static final float DIN_A4_HEIGHT = 842.0f;

    /**
     * With TEXT_WIDTH 370 and TEXT_HEIGHT 592, the text area spans 120 to 490 across and 103 to
     * 695 down, leaving 105 on the right and 147 below.
     */
    public static final float PAGE_PADDING_LEFT = 120.0f;
    public static final float PAGE_PADDING_TOP = 103.0f;

    public static final float TEXT_WIDTH = 370.0f;
    public static final float TEXT_HEIGHT = 592.0f;

    public static final float WHITE_SPACE_WIDTH = 4.0f;
    public static final float PAGE_NUMBER_SPACING = 48.0f;

    public static final float BEFORE_HEADER_SPACING = 16.0f;
    public static final float AFTER_HEADER_SPACING = 16.0f;

    public static final float LINE_SPACING_SINGLE = 2.0f;
    public static final float LINE_SPACING_ONE_AND_HALF = 5.0f;

    public static final float BLOCK_SPACING = 12.0f;

    public static final float SUPERSCRIPT_OFFSET_Y = 6.0f;
    public static final float SUBSCRIPT_OFFSET_Y = 2.0f;

    public static final float LEFT_LIST_PADDING = 24.0f;
    public static final float LIST_ITEM_SKIP = 3.0f;

    public static final float TABLE_BORDER_PADDING = 16.0f;

    public static final float LEFT_RIGHT_QUOTE_PADDING = 16.0f;
    public static final float LEFT_RIGHT_ABSTRACT_PADDING = 16.0f;

    /**
     * Stage codes rise from 1 to 7 in the order declared, so comparing two values tells which
     * stage comes later.
     */
    public static final int STATE_GENERATE_GATHER = 1;
    public static final int STATE_GENERATE_TOKENIZE = 2;
    public static final int STATE_GENERATE_PARSE = 3;
    public static final int STATE_GENERATE_DISPLAY = 4;
    public static final int STATE_GENERATE_FIX = 5;
    public static final int STATE_GENERATE_PDF = 6;
    public static final int STATE_GENERATE_DONE = 7;

}
