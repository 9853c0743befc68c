package dorberix.verbnox.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dorberix.verbnox.bib.parser.BibtexEntry;
import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.utility.VerbnoxMessage;

// state of the currrent PDF document
// instance is shared among tex included documents: it's like they are all part of one document
public class PdfState {
    // page
    public static float pageWidth = 595;
    /**
     * Defaults repeat in reset(); change both places together.
     */
    public static float pageHeight = 842;

    // padding (distance on the left/top and right/bottom side)
    public static float pagePaddingTop = 103;
    /**
     * With these defaults the right margin is 595 - 120 - 370 = 105.
     */
    public static float pagePaddingLeft = 120;

    // size of text block
    public static float textWidth = 370;
    public static float textHeight = 592;

    public static boolean showFrame = false;

    public static boolean isOneHalfSpacing = false;

    public static File basePath;

    public static List<BibtexEntry> bibtex = new ArrayList<>();

    public static List<Lines> footNotes = new ArrayList<>();

    public static List<ParseItem> titleBlock = new ArrayList<>();
    public static List<ParseItem> dateBlock = new ArrayList<>();
    public static List<ParseItem> authorBlock = new ArrayList<>();

    /**
     * With defaults, 103 + 592 = 695.
     */
    public static float endOfTextPage() {
        return pagePaddingTop + textHeight;
    }

    // references
    public static HashMap<String, RefInfo> referenceMap = new HashMap<>();

    // padding
    public static Padding additionalPadding = Padding.create(0, 0);

    // default flush
    public static DisplayItem.FlushType flushType = DisplayItem.FlushType.Justified;

    // center all paragraphs (usually used for title-page)
    public static boolean isCentered = false;
    /**
     * Cleared by reset() along with the other fields.
     */
    public static String environment = null;
    public static boolean isEnvironmentCentered = false;

    public static List<VerbnoxMessage> messages = new ArrayList<>();

    /**
     * Shared by all recursive parsers for include cycle detection. It must be emptied before each
     * document.
     */
    public static List<String> parsedTexFiles = new ArrayList<>();

    public static String textFigure = "Figure";
    public static String textTable = "Table";
    public static String textReferences = "References";
    public static String textAbstract = "Abstract";


    /**
     * Must run before each new document, since every field is static and would otherwise keep the
     * previous document's data.
     */
    public static void reset(File fileSystemPath) {
        basePath = fileSystemPath;

        pageWidth = 595;
        pageHeight = 842;

        pagePaddingTop = 103;
        pagePaddingLeft = 120;

        textWidth = 370;
        textHeight = 592;

        showFrame = false;

        isOneHalfSpacing = false;

        bibtex = new ArrayList<>();

        footNotes = new ArrayList<>();

        titleBlock = new ArrayList<>();
        dateBlock = new ArrayList<>();
        authorBlock = new ArrayList<>();

        referenceMap = new HashMap<>();

        // padding
        additionalPadding = Padding.create(0, 0);

        // default flush
        flushType = DisplayItem.FlushType.Justified;

        // center all paragraphs (usually used for title-page)
        isCentered = false;
        environment = null;
        isEnvironmentCentered = false;

        messages = new ArrayList<>();

        parsedTexFiles = new ArrayList<>();

        textFigure = "Figure"; // should reset to default value
        textTable = "Table";
        textReferences = "References";
        textAbstract = "Abstract";
    }
}
