/*
 * Gathers the LaTeX control sequences, environment names and a few argument words that the
 * generator recognises or writes, as string constants so that every user shares one spelling. The
 * class has no methods or instance state; besides the constants it offers a small table of
 * outdated font switches with their replacements. Each doubled backslash in a literal stands for
 * one backslash, so SECTION holds \section and DOUBLE_BACKSLASH holds \\.
 */
package dorberix.verbnox.generator;

public class Command {
    /**
     * A backslash before $ makes LaTeX print the sign instead of entering math, unlike MATH_DOLLAR
     * below, which is the bare delimiter.
     */
    public static final String DOLLAR = "\\$";
    public static final String SS = "\\ss";
    /**
     * WHITESPACE and SPACE below hold the same text, a backslash followed by one space, so a
     * lookup by value cannot tell them apart.
     */
    public static final String WHITESPACE = "\\ ";
    /**
     * BLOCK_ constants are declarations that change font or size for the rest of the enclosing
     * group rather than taking an argument.
     */
    public static final String BLOCK_EM = "\\em";

    /**
     * Spacing and page-flow commands; VSPACE takes a length argument, and the skip commands take
     * none.
     */
    public static final String NEW_LINE = "\\newline";
    public static final String NEWPAGE = "\\newpage";
    public static final String CLEARPAGE = "\\clearpage";
    public static final String SPACE = "\\ ";
    public static final String LINE_BREAK = "\\linebreak";
    public static final String PAGEBREAK = "\\pagebreak";
    public static final String VSPACE = "\\vspace";
    public static final String SMALL_SKIP = "\\smallskip";
    public static final String MED_SKIP = "\\medskip";
    public static final String BIG_SKIP = "\\bigskip";
    public static final String HLINE = "\\hline";
    public static final String VFILL= "\\vfill";

    /**
     * Environment names carry no backslash, because they appear as the argument of BEGIN or END,
     * as in \begin{itemize}.
     */
    public static final String ENV_ABSTRACT = "abstract";
    public static final String ENV_ARRAY = "array";
    public static final String ENV_CENTER ="center";
    public static final String ENV_DESCRIPTION = "description";
    public static final String ENV_DISPLAYMATH = "displaymath";
    public static final String ENV_ENUMERATE = "enumerate";
    public static final String ENV_EQUATION = "equation";
    public static final String ENV_DOCUMENT = "document";
    public static final String ENV_FIGURE = "figure";
    public static final String ENV_MINIPAGE = "minipage";
    public static final String ENV_FLUSHLEFT = "flushleft";
    public static final String ENV_FLUSHRIGHT = "flushright";
    public static final String ENV_ITEMIZE = "itemize";
    public static final String ENV_MATH = "math";
    public static final String ENV_QUOTATION = "quotation";
    public static final String ENV_QUOTE = "quote";
    public static final String ENV_TABLE = "table";
    public static final String ENV_TABULAR = "tabular";
    public static final String ENV_TITLEPAGE = "titlepage";

    /**
     * Inline formatting commands that take their text as a braced argument; TEXT_L_CURLY and
     * TEXT_R_CURLY are the escaped braces that print a literal { and }.
     */
    public static final String TEXT_IT = "\\textit";
    public static final String TEXT_BF = "\\textbf";
    public static final String TEXT_TT = "\\texttt";
    public static final String VERB = "\\verb";
    public static final String TEXT_BACK_SLASH = "\\textbackslash";
    public static final String TEXT_R_CURLY = "\\}";
    public final static String TEXT_L_CURLY = "\\{";

    /**
     * Sectioning commands, listed from the deepest level, PARAGRAPH, up to CHAPTER.
     */
    public static final String PARAGRAPH = "\\paragraph";
    public static final String SUB_PARAGRAPH = "\\subparagraph";
    public static final String SUB_SUB_SECTION = "\\subsubsection";
    public static final String SUB_SECTION = "\\subsection";
    public static final String SECTION = "\\section";
    public static final String CHAPTER = "\\chapter";

    public static final String CENTERLINE = "\\centerline";
    public static final String CENTERING = "\\centering";

    /**
     * Escapes for characters that LaTeX would otherwise treat as special; DOUBLE_QUOTE holds a
     * backslash followed by a double-quote character.
     */
    public static final String PERCENT = "\\%";
    public static final String POUND = "\\#";
    public static final String AMPERSAND = "\\&";
    public static final String UNDERSCORE = "\\_";
    public static final String DOUBLE_QUOTE = "\\\"";

    public static final String UNDERLINE = "\\underline";
    public static final String EMPH = "\\emph";
    public static final String FBOX = "\\fbox";

    public static final String BEGIN = "\\begin";
    public static final String END = "\\end";
    public static final String ONE_HALF_SPACING = "\\onehalfspacing";

    /**
     * Commands that name another source file to pull into the document.
     */
    public static final String CMD_INPUT = "\\input";
    public static final String CMD_INCLUDE = "\\include";

    public static final String BLINDTEXT = "\\blindtext";
    public static final String LIPSUM = "\\lipsum";

    public static final String USEPACKAGE = "\\usepackage";
    public static final String SETLENGTH = "\\setlength";
    public static final String RENEWCOMMAND = "\\renewcommand";
    public static final String FOOTNOTE = "\\footnote";

    /**
     * Size switches whose names differ from one another only in case (\huge, \Huge, \HUGE), so
     * matching against them must stay case-sensitive.
     */
    public static final String BLOCK_HUGE = "\\huge";
    public static final String BLOCK_LARGE = "\\large";
    public static final String BLOCK_SMALL = "\\small";
    public static final String BLOCK_SSMALL = "\\ssmall";
    public static final String BLOCK_TINY = "\\tiny";
    public static final String BLOCK_XHUGE = "\\Huge";
    public static final String BLOCK_XLARGE = "\\Large";
    public static final String BLOCK_XXHUGE = "\\HUGE";
    public static final String BLOCK_XXLARGE = "\\LARGE";
    public static final String BLOCK_FOOTNOTESIZE = "\\footnotesize";
    public static final String BLOCK_SCRIPTSIZE = "\\scriptsize";
    public static final String NORMAL_SIZE = "\\normalsize";
    public static final String BLOCK_BFSERIES = "\\bfseries";

    /**
     * Inline math opens with \( or $, and display math opens with \[; each start constant has a
     * matching end constant except MATH_DOLLAR, which both opens and closes.
     */
    public static final String MATH_START_ROUND = "\\(";
    public static final String MATH_END_ROUND = "\\)";
    public static final String MATH_START_BRACKET = "\\[";
    public static final String MATH_END_BRACKET = "\\]";
    public static final String MATH_DOLLAR = "$";
    public static final String FRAC = "\\frac";
    public static final String SQRT = "\\sqrt";
    public static final String AND = "\\and";
    public static final String ITEM = "\\item";
    public static final String CITE = "\\cite";
    public static final String REF = "\\ref";
    public static final String LABEL = "\\label";
    public static final String LDOTS = "\\ldots";
    /**
     * Two backslashes, the LaTeX line break inside text or table rows.
     */
    public static final String DOUBLE_BACKSLASH = "\\\\";
    public static final String PAR = "\\par";
    public static final String NOINDENT = "\\noindent";
    public static final String LATEX = "\\LaTeX";
    public static final String CAPTION = "\\caption";
    public static final String INCLUDE_GRAPHICS = "\\includegraphics";
    /**
     * A bare word with no backslash, like the ENV_ values.
     */
    public static final String ARG_GEOMETRY = "geometry";



    public static final String TITLE = "\\title";
    public static final String AUTHOR = "\\author";
    public static final String DATE = "\\date";
    public static final String MAKETITLE = "\\maketitle";

    /**
     * BIBLIOGRAPHY and ADDBIBRESOURCE name a .bib source, and PRINTBIBLIOGRAPHY places the
     * reference list.
     */
    public static final String BIBLIOGRAPHY = "\\bibliography";
    public static final String ADDBIBRESOURCE = "\\addbibresource";
    public static final String PRINTBIBLIOGRAPHY = "\\printbibliography";

    /**
     * Macros whose contents are the heading words LaTeX uses for the bibliography, the abstract,
     * the reference list and figure and table captions.
     */
    public static final String TEX_BIBNAME = "\\bibname";
    public static final String TEX_ABSTRACTNAME = "\\abstractname";
    public static final String TEX_REFNAME = "\\refname";
    public static final String TEX_FIGURENAME = "\\figurename";
    public static final String TEX_TABLENAME = "\\tablename";

    /**
     * Pairs an outdated two-letter font switch with its replacements; in every entry of the table
     * below, alternatives[0] is the declaration form and alternatives[1] is the command form that
     * takes an argument.
     */
    public static class Deprecated {
        public String cmd;
        public String[] alternatives;
        public Deprecated(String cmd, String[] alternatives) {
            this.cmd = cmd;
            this.alternatives = alternatives;
        }
    }
    /**
     * Nine entries; for example, \bf maps to \bfseries and \textbf, and \it maps to \itshape and
     * \textit.
     */
    public static final Deprecated[] deprecated = new Deprecated[] {
        new Deprecated("\\rm", new String[]{"\\rmfamily", "\\textrm"}),
        new Deprecated("\\sf", new String[]{"\\sffamily", "\\textsf"}),
        new Deprecated("\\tt", new String[]{"\\ttfamily", "\\texttt"}),
        new Deprecated("\\up", new String[]{"\\upshape", "\\textup"}),
        new Deprecated("\\it", new String[]{"\\itshape", "\\textit"}),
        new Deprecated("\\sl", new String[]{"\\slshape", "\\textsl"}),
        new Deprecated("\\sc", new String[]{"\\scshape", "\\textsc"}),
        new Deprecated("\\md", new String[]{"\\mdseries", "\\textmd"}),
        new Deprecated("\\bf", new String[]{"\\bfseries", "\\textbf"})
    };

}
