/*
 * Turns a project's TeX sources into a PDF file. generate picks the main file, lexes and parses
 * it, builds display items, resolves references and citations, inserts a numbered bibliography and
 * measures every item. generatePDF then packs the items into justified lines and hands lines,
 * spacing, images and tables to the canvas proxy and the PDF utility before writing the file.
 * Progress goes to an Android Handler as steps 1 to 6. Layout state is shared through static
 * PdfState fields (flush type, padding, centering, messages, references, bibtex) and three
 * instance flags, so generate resets PdfState and the collaborators before any stage runs.
 */
package dorberix.verbnox.pdf;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.bib.lexer.TokenTypeBib;
import dorberix.verbnox.bib.parser.BibtexEntry;
import dorberix.verbnox.bib.parser.BibtexField;
import dorberix.verbnox.bib.parser.ParseItemBib;
import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.DisplayItemGenerator;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.generator.figure.ImageGenerator;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.tabular.TableGenerator;
import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.Token;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.Parser;
import dorberix.verbnox.proxy.CanvasProxy;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class PdfGenerator {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Collaborators are supplied by the constructor. generate resets the parse item processor,
     * image generator, table generator and canvas proxy at the start of every run.
     */
    private final PaintUtility paintUtility;
    private final PdfUtility pdfUtility;
    private final DisplayItemUtility displayItemUtility;
    private final LineFlusher lineFlusher;
    private final TableGenerator tableGenerator;
    private final ParseItemProcessor parseItemProcessor;
    private final ImageGenerator imageGenerator;
    private final CanvasProxy canvasProxy;

    /**
     * True between ListDescriptionStart/Stop and BibtexStart/Stop; in this mode every line of an
     * item after its first gets 24 extra units of left padding.
     */
    private boolean isInIndentMode = false;
    /**
     * Counts lines flushed inside the current list or bibtex item; ListItem and BibtexItem set it
     * back to 0, so only continuation lines are indented.
     */
    private int indentModeLineIndex = 0;
    /**
     * Set by block stop items; the next Text item gets a 12 unit gap above it and clears the flag.
     * Only reset() and the layout loop change these three fields.
     */
    private boolean isAfterBlock = false;

    public PdfGenerator(PaintUtility paintUtility, PdfUtility pdfUtility,
                        DisplayItemUtility displayItemUtility,
                        LineFlusher lineFlusher, TableGenerator tableGenerator,
                        ParseItemProcessor parseItemProcessor, ImageGenerator imageGenerator,
                        CanvasProxy canvasProxy) {
        this.paintUtility = paintUtility;
        this.pdfUtility = pdfUtility;
        this.displayItemUtility = displayItemUtility;
        this.lineFlusher = lineFlusher;
        this.tableGenerator = tableGenerator;
        this.parseItemProcessor = parseItemProcessor;
        this.imageGenerator = imageGenerator;
        this.canvasProxy = canvasProxy;
    }

    /**
     * Stacks numerator over denominator, so the height is the sum of each side's tallest item;
     * e.g. top 10 and bottom 12 give 22.
     */
    private float calculateFracHeight(FracInfo fracInfo) {
        return calculateHeight(fracInfo.top) + calculateHeight(fracInfo.bottom);
    }

    /**
     * A fraction is as wide as its wider side. Nested fractions recurse and store their own width
     * on the nested FracInfo; e.g. top items 20 and 15 (35) over a bottom of 30 gives 35.
     */
    private float calculateFracWidth(FracInfo fracInfo) {
        float topWidth = 0.0f;
        for (DisplayItem displayItem : fracInfo.top) {
            if (displayItem.frac == null) {
                calculateWidth(displayItem);
                topWidth += displayItem.width;
            } else {
                displayItem.frac.width = calculateFracWidth(displayItem.frac);
                topWidth += displayItem.frac.width;
            }
        }
        float bottomWidth = 0.0f;
        for (DisplayItem displayItem : fracInfo.bottom) {
            if (displayItem.frac == null) {
                calculateWidth(displayItem);
                bottomWidth += displayItem.width;
            } else {
                displayItem.frac.width = calculateFracWidth(displayItem.frac);
                bottomWidth += displayItem.frac.width;
            }
        }
        return Math.max(topWidth, bottomWidth);
    }

    /**
     * Returns the tallest item in the list, or 0 for an empty list. As a side effect it stores
     * heights on Text items, MathInfo (height and below) and sqrt/frac containers. Other item
     * types count as 0.
     */
    private float calculateHeight(List<DisplayItem> displayItems) {
        float max = 0.0f;
        for (DisplayItem displayItem : displayItems) {
            float height = 0.0f;
            if (displayItem.type == DisplayItem.Type.Text) {
                calculateHeight(displayItem);
                height = displayItem.height;
            } else if (displayItem.type == DisplayItem.Type.Math) {
                LineHeightInfo lineHeightInfo = calculateMathHeight(displayItem.math);
                displayItem.math.height = lineHeightInfo.height;
                displayItem.math.below = lineHeightInfo.below;
                // A Math item counts with lineHeightInfo.full(), not with the height field alone,
                // so its below part also takes part in the maximum.
                height += lineHeightInfo.full();
            } else if (displayItem.type == DisplayItem.Type.Container) {
                if (displayItem.sqrt != null) {
                    height += calculateHeight(displayItem.sqrt.items);
                    displayItem.sqrt.height = height;
                } else if (displayItem.frac != null) {
                    // Inside a list the fraction height is built from the two sides directly,
                    // giving the same sum as calculateFracHeight.
                    height += calculateHeight(displayItem.frac.top);
                    height += calculateHeight(displayItem.frac.bottom);
                    displayItem.frac.height = height;
                }
            }
            if (height > max) {
                max = height;
            }
        }
        return max;
    }

    /**
     * Splits a math run into a part above the baseline and a part below it. height is the largest
     * of each base item's height and its superscript height plus 6. below is the largest subscript
     * height minus 2, and it never drops under 0 because it starts there. Example: base 12,
     * superscript 8 and subscript 8 give height 14 and below 6.
     */
    private LineHeightInfo calculateMathHeight(MathInfo mathInfo) {
        float height = 0.0f;
        float below = 0.0f;

        for (DisplayItem displayItem : mathInfo.mathItems) {
            calculateHeight(displayItem);

            if (displayItem.height > height) {
                height = displayItem.height;
            }

            float superHeight = calculateHeight(displayItem.superScript);
            float subHeight = calculateHeight(displayItem.subScript);

            superHeight += 6.0f;
            if (superHeight > height) {
                height = superHeight;
            }

            subHeight -= 2.0f;
            if (subHeight > below) {
                below = subHeight;
            }
        }
        return new LineHeightInfo(height, below);
    }

    /**
     * Sums, for each item, its base width plus the wider of its superscript and subscript. Both
     * script widths are stored on the item for later drawing. Example: base 10, superscript 6 and
     * subscript 4 add 16.
     */
    private float calculateMathWidth(MathInfo mathInfo) {
        float width = 0.0f;
        for (DisplayItem displayItem : mathInfo.mathItems) {
            calculateWidth(displayItem);
            if (displayItem.type == DisplayItem.Type.Text) {
                width += displayItem.width;
            } else if (displayItem.type == DisplayItem.Type.Container) {
                if (displayItem.sqrt != null) {
                    width += calculateWidth(displayItem.sqrt.items);
                } else if (displayItem.frac != null) {
                    width += calculateFracWidth(displayItem.frac);
                }
            }
            displayItem.superWidth = calculateWidth(displayItem.superScript);
            displayItem.subWidth = calculateWidth(displayItem.subScript);

            // Scripts stack above and below each other, so only the wider one adds to the run's
            // width.
            if (displayItem.superWidth > displayItem.subWidth) {
                width += displayItem.superWidth;
            } else {
                width += displayItem.subWidth;
            }
        }
        return width;
    }

    /**
     * Returns the sum of the item widths in the list, or 0 when it is empty. Along the way it
     * stores widths on Text items, MathInfo, sqrt and frac containers.
     */
    private float calculateWidth(List<DisplayItem> displayItems) {
        float width = 0.0f;
        for (DisplayItem displayItem : displayItems) {
            if (displayItem.type == DisplayItem.Type.Text) {
                calculateWidth(displayItem);
                width += displayItem.width;
            } else if (displayItem.type == DisplayItem.Type.Math) {
                displayItem.math.width = calculateMathWidth(displayItem.math);
                width += displayItem.math.width;
            } else if (displayItem.type == DisplayItem.Type.Container) {
                if (displayItem.sqrt != null) {
                    displayItem.sqrt.width = calculateWidth(displayItem.sqrt.items);
                    width += displayItem.sqrt.width;
                } else if (displayItem.frac != null) {
                    displayItem.frac.width = calculateFracWidth(displayItem.frac);
                    width += displayItem.frac.width;
                }
            }
        }
        return width;
    }

    /**
     * Text width comes from the item's own paint via measureText, so font and size settings affect
     * it. Math and container widths are computed on their info object and copied to the item.
     * Other types keep whatever width they already have.
     */
    private void calculateWidth(DisplayItem displayItem) {
        if (displayItem.type == DisplayItem.Type.Text) {
            displayItem.width = paintUtility.getPaint(displayItem).measureText(displayItem.value);
        } else if (displayItem.type == DisplayItem.Type.Math) {
            displayItem.math.width = calculateMathWidth(displayItem.math);
            displayItem.width = displayItem.math.width;
        } else if (displayItem.type == DisplayItem.Type.Container) {
            if (displayItem.sqrt != null) {
                displayItem.sqrt.width = calculateWidth(displayItem.sqrt.items);
                displayItem.width = displayItem.sqrt.width;
            } else if (displayItem.frac != null) {
                displayItem.frac.width = calculateFracWidth(displayItem.frac);
                displayItem.width = displayItem.frac.width;
            }
        }
    }

    /**
     * Lays the measured items out in order. Format items change spacing or shared state. Block
     * graphics and tables get their own rows. Text, math and inline objects fill lines up to
     * PdfState.textWidth. The document is then drawn, numbered, finished and written to the file.
     */
    private File generatePDF(List<DisplayItem> displayItems, File file) {
        pdfUtility.reset();

        pdfUtility.drawFrame();

        Line line = new Line();
        // Running width of the words on the current line, including the 4 unit gaps after words
        // marked isNextWhitespace; the fit test compares it against the text width.
        float ls = 0;
        for (int i = 0; i < displayItems.size(); i++) {
            DisplayItem displayItem = displayItems.get(i);
            DisplayItem displayItemPrev = null;
            if (i > 0) {
                displayItemPrev = displayItems.get(i - 1);
            }

            if (displayItem.type == DisplayItem.Type.Format) {
                // LeaveEnvironment is skipped before the flush below, so the pending line keeps
                // growing across it.
                if (displayItem.formatType == DisplayItem.FormatType.LeaveEnvironment) {
                    // Centering stops only when leaving the same environment that CenterScopeStart
                    // recorded; leaving any other environment changes nothing.
                    if (PdfState.environment != null && PdfState.environment.equals(displayItem.environment)) {
                        PdfState.isEnvironmentCentered = false;
                    }
                    continue;
                }

                // Every other format item ends the pending line, with no extra word padding, and
                // starts an empty one, so its effect begins on a fresh line.
                lineFlusher.flushLine(line, PdfState.flushType, 0);
                line = new Line();
                ls = 0;
                if (displayItem.formatType == DisplayItem.FormatType.NewLine) {
                    // The numbers passed to canvasProxy.add in this chain are spacing amounts,
                    // e.g. 3 for small, 6 for medium and 12 for big skips.
                    canvasProxy.add(0);
                } else if (displayItem.formatType == DisplayItem.FormatType.IndentLine) {
                    int nextIndex = i + 1;
                    if (nextIndex < displayItems.size()) {
                        DisplayItem nextDisplayItem = displayItems.get(nextIndex);
                        // First-word padding is applied only when the next item is Text or Math,
                        // so an indent followed by another format item or a block adds nothing.
                        if (nextDisplayItem != null &&
                                (nextDisplayItem.type == DisplayItem.Type.Text || nextDisplayItem.type == DisplayItem.Type.Math)) {
                            line.leftPadding = Constant.FIRST_WORD_PADDING;
                            canvasProxy.add(0);
                        }
                    }
                } else if (displayItem.formatType == DisplayItem.FormatType.PageBreak) {
                    canvasProxy.addPageBreak();
                } else if (displayItem.formatType == DisplayItem.FormatType.SmallSkip) {
                    canvasProxy.add(3);
                } else if (displayItem.formatType == DisplayItem.FormatType.MedSkip) {
                    canvasProxy.add(6);
                } else if (displayItem.formatType == DisplayItem.FormatType.BigSkip) {
                    canvasProxy.add(12);
                } else if (displayItem.formatType == DisplayItem.FormatType.ListItemSkip) {
                    canvasProxy.add(3);
                } else if (displayItem.formatType == DisplayItem.FormatType.BeforeHeader) {
                    // Spacing before a header is left out when the previous item is AfterHeader,
                    // so two headers in a row get 16 units between them instead of 32.
                    if (displayItemPrev == null || displayItemPrev.formatType != DisplayItem.FormatType.AfterHeader) {
                        canvasProxy.add(16);
                    }
                } else if (displayItem.formatType == DisplayItem.FormatType.AfterHeader) {
                    canvasProxy.add(16);
                } else if (displayItem.formatType == DisplayItem.FormatType.VSpace) {
                    canvasProxy.add(displayItem.padding);
                } else if (displayItem.formatType == DisplayItem.FormatType.FlushLeft) {
                    // The flush type stays in PdfState and applies to every later flushLine call
                    // until another Flush item changes it.
                    PdfState.flushType = DisplayItem.FlushType.Left;
                } else if (displayItem.formatType == DisplayItem.FormatType.FlushNone) {
                    PdfState.flushType = DisplayItem.FlushType.Justified;
                } else if (displayItem.formatType == DisplayItem.FormatType.FlushRight) {
                    PdfState.flushType = DisplayItem.FlushType.Right;
                } else if (displayItem.formatType == DisplayItem.FormatType.CenterScopeStart) {
                    PdfState.environment = displayItem.environment;
                    PdfState.isEnvironmentCentered = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.CenteredBlockStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12);
                    PdfState.isCentered = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.CenteredBlockStop) {
                    isAfterBlock = true;
                    PdfState.isCentered = false;
                } else if (displayItem.formatType == DisplayItem.FormatType.QuoteBlockStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12);
                    // Quote blocks add 16 units on each side and QuoteBlockStop removes them
                    // again, so nesting stacks (two levels give 32 per side) and each start needs
                    // a matching stop.
                    PdfState.additionalPadding = Padding.create(
                            PdfState.additionalPadding.left + 16,
                            PdfState.additionalPadding.right + 16);
                } else if (displayItem.formatType == DisplayItem.FormatType.QuoteBlockStop) {
                    isAfterBlock = true;
                    PdfState.additionalPadding = Padding.create(
                            PdfState.additionalPadding.left - 16,
                            PdfState.additionalPadding.right - 16);
                } else if (displayItem.formatType == DisplayItem.FormatType.AbstractStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12);
                    PdfState.additionalPadding = Padding.create(
                            PdfState.additionalPadding.left + 16,
                            PdfState.additionalPadding.right + 16);
                } else if (displayItem.formatType == DisplayItem.FormatType.AbstractStop) {
                    isAfterBlock = true;
                    PdfState.additionalPadding = Padding.create(
                            PdfState.additionalPadding.left - 16,
                            PdfState.additionalPadding.right - 16);
                } else if (displayItem.formatType == DisplayItem.FormatType.AbstractTitleStart) {
                    PdfState.isCentered = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.AbstractTitleStop) {
                    PdfState.isCentered = false;
                } else if (displayItem.formatType == DisplayItem.FormatType.CenterBlockStart) {
                    PdfState.isCentered = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.CenterBlockStop) {
                    PdfState.isCentered = false;
                } else if (displayItem.formatType == DisplayItem.FormatType.BlockStart) {
                    isAfterBlock = false;
                } else if (displayItem.formatType == DisplayItem.FormatType.BlockStop) {
                    isAfterBlock = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.CaptionStart) {
                    canvasProxy.add(12);
                    isAfterBlock = false;
                } else if (displayItem.formatType == DisplayItem.FormatType.CaptionStop) {
                    isAfterBlock = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.ListStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12);
                    // Lists add 24 units on the left and set the right padding to 0, which also
                    // replaces any right padding from an enclosing quote or abstract. ListStop
                    // likewise sets it to 0.
                    PdfState.additionalPadding = Padding.create(
                            PdfState.additionalPadding.left + 24, 0);
                } else if (displayItem.formatType == DisplayItem.FormatType.ListStop) {
                    isAfterBlock = true;
                    PdfState.additionalPadding = Padding.create(
                            PdfState.additionalPadding.left - 24, 0);
                } else if (displayItem.formatType == DisplayItem.FormatType.ListDescriptionStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12);
                    isInIndentMode = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.ListDescriptionStop) {
                    isAfterBlock = true;
                    isInIndentMode = false;
                }  else if (displayItem.formatType == DisplayItem.FormatType.ListItem) {
                    indentModeLineIndex = 0;
                    // A list item gets 3 extra units when the previous item is Text or Math, i.e.
                    // when another item's text sits just above it.
                    if (isPrevMathOrText(displayItems, i)) {
                        canvasProxy.add(3);
                    }
                } else if (displayItem.formatType == DisplayItem.FormatType.BibtexStart) {
                    isAfterBlock = false;
                    canvasProxy.add(12);
                    isInIndentMode = true;
                } else if (displayItem.formatType == DisplayItem.FormatType.BibtexStop) {
                    isAfterBlock = true;
                    isInIndentMode = false;
                } else if (displayItem.formatType == DisplayItem.FormatType.BibtexItem) {
                    indentModeLineIndex = 0;
                }
            } else if ((displayItem.type == DisplayItem.Type.Graphic && !displayItem.isInline)) {
                lineFlusher.flushLine(line, PdfState.flushType, 0);
                line = new Line();
                ls = 0;

                canvasProxy.add(12);
                isAfterBlock = false;
                if (displayItem.image != null) {
                    displayItem.image.alignment = PositionUtility.getAlignment();
                    canvasProxy.add(displayItem.image);
                }
            } else if ((displayItem.type == DisplayItem.Type.Tabular && !displayItem.isInline)) {
                lineFlusher.flushLine(line, PdfState.flushType, 0);
                line = new Line();
                ls = 0;

                canvasProxy.add(12);
                isAfterBlock = false;
                // The table is queued as is; its sizes were computed in generate by
                // calculateTableInfo.
                displayItem.table.alignment = PositionUtility.getAlignment();
                canvasProxy.add(displayItem.table);
            } else if (displayItem.type == DisplayItem.Type.Text
                    || displayItem.type == DisplayItem.Type.Math
                    || displayItem.type == DisplayItem.Type.Graphic
                    || displayItem.type == DisplayItem.Type.Tabular) {

                // Only Text adds the gap after a block; Math or an inline object placed right
                // after a block follows with no gap.
                if (isAfterBlock && displayItem.type == DisplayItem.Type.Text) {
                    canvasProxy.add(12);
                }
                isAfterBlock = false;

                float width = displayItemUtility.getWidth(displayItem);
                float height = displayItemUtility.getHeight(displayItem);
                Paint paint = paintUtility.getPaint(displayItem);

                // An item joins the line when it is chained to a non-splittable Math item, or when
                // everything fits. Example: text width 400, ls 350, no padding and a 4 unit gap
                // leave room for an item up to 46 wide; a 50 wide item (404) starts a new line.
                // displayItemPrev is just the previous list item, which may be a format item.
                if (isInNonBreakingSpace(displayItem, displayItemPrev) ||
                        (line.leftPadding + ls +
                                PdfState.additionalPadding.combined() +
                                (displayItemPrev != null && displayItemPrev.isNextWhitespace ? 4 : 0) +
                                width) <= PdfState.textWidth) {
                    line.words.add(new Word(displayItem, width, height, paint));
                    // The first word adds no gap, since there is nothing before it. In indent mode
                    // a continuation line also gets 24 units of left padding here.
                    if (line.size() == 1) {
                        ls += width;
                        if (isInIndentMode && indentModeLineIndex > 0) {
                            line.leftPadding += 24;
                        }
                    } else {
                        ls += (displayItemPrev != null && displayItemPrev.isNextWhitespace ? 4 : 0);
                        ls += width;
                    }
                } else {
                    // The full line is justified: the space it leaves is shared across its inner
                    // gaps. Example: width 400, ls 370 and no padding leave 30, which over 3 gaps
                    // gives 10 per gap. Negative results are clamped to 0, and a line with no gaps
                    // is flushed unpadded.
                    int whitespaces = whiteSpaceCount(line);
                    if (whitespaces > 0) {
                        float padding = (PdfState.textWidth - ls - line.leftPadding - PdfState.additionalPadding.combined()) / whitespaces;
                        lineFlusher.flushLine(line, PdfState.flushType, padding < 0 ? 0 : padding);
                    } else {
                        lineFlusher.flushLine(line, PdfState.flushType, 0);
                    }
                    if(isInIndentMode){
                        indentModeLineIndex++;
                    }
                    // The item that did not fit starts the new line even if it is wider than the
                    // text width on its own.
                    ls = width;
                    line = new Line();
                    line.words.add(new Word(displayItem, width, height, paint));
                    if (isInIndentMode && indentModeLineIndex > 0) {
                        line.leftPadding += 24;
                    }
                }
            }
        }

        // Flushes whatever is left on the last line; this runs even when the line is empty.
        lineFlusher.flushLine(line, PdfState.flushType, 0);

        // The canvas is drawn before finishPage, so all queued items land on the page before it
        // closes. Each page change numbers the page it leaves; the last page is numbered here.
        canvasProxy.draw();
        pdfUtility.drawPageNumber();
        pdfUtility.finishPage();

        // Write to file.
        try {
            // Any existing file is replaced. The results of delete and createNewFile are ignored,
            // and an IOException only adds a warning, so the file is returned either way. The
            // document is closed in every case.
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                pdfUtility.pdfDocument.writeTo(fileOutputStream);
            }
        } catch (IOException exception) {
            warn("Could not write PDF.");
        } finally {
            pdfUtility.pdfDocument.close();
        }

        return file;
    }

    /**
     * Returns the first file that has a line whose trimmed text starts with \documentclass. If
     * none does, it returns the last file in the list, even one without text. An empty list
     * returns null, which generate turns into an exception. Files with null text are skipped with
     * a warning.
     */
    private TextData getMainTexFile(List<TextData> fileInfos) {
        TextData mainTexFileInfo = null;
        for (TextData fileInfo : fileInfos) {
            mainTexFileInfo = fileInfo;
            String data = fileInfo.text;
            if (data == null) {
                warn("File " + fileInfo.id + " contains no data. Please check storage.");
                continue;
            }
            String[] lines = data.split("\n");

            for (String line : lines) {
                String lineTrim = line.trim();
                if (lineTrim.startsWith("\\documentclass")) {
                    return fileInfo;
                }
            }
        }
        return mainTexFileInfo;
    }

    /**
     * Adds an Info-level message from the PDF generator to the shared PdfState.messages list.
     */
    private void info(String message) {
        PdfState.messages.add(new VerbnoxMessage(message,
                VerbnoxMessage.Level.Info,
                VerbnoxMessage.Location.PdfGenerator));
    }

    /**
     * A Math item that follows a non-splittable Math item must stay on the same line, so the width
     * test is bypassed for it.
     */
    private boolean isInNonBreakingSpace(DisplayItem displayItem, DisplayItem displayItemPrev) {
        return displayItem.type == DisplayItem.Type.Math &&
                displayItemPrev != null &&
                displayItemPrev.type == DisplayItem.Type.Math && !displayItemPrev.isSplittable;
    }

    /**
     * Returns false for the first item, which has nothing before it.
     */
    private boolean isPrevMathOrText(List<DisplayItem> displayItems, int index){
        if(displayItems.size() > 0 && index > 0){
            return displayItems.get(index-1).type == DisplayItem.Type.Math || displayItems.get(index-1).type == DisplayItem.Type.Text;
        }else{
            return false;
        }
    }

    /**
     * Sends the step number as what and the label as obj. The handler must not be null, because
     * obtainMessage is called on it directly.
     */
    private void sendMessage(Handler handler, int step, String info) {
        Message m = handler.obtainMessage();
        m.what = step;
        m.obj = info;
        handler.sendMessage(m);
    }

    /**
     * Adds a Warn-level message to the same shared list used by info.
     */
    private void warn(String message) {
        PdfState.messages.add(new VerbnoxMessage(message,
                VerbnoxMessage.Level.Warn,
                VerbnoxMessage.Location.PdfGenerator));
    }

    /**
     * Counts the gaps that justification can widen: every word except the last whose item has
     * isNextWhitespace set. Example: four flagged words give 3, because trailing whitespace after
     * the last word adds no gap.
     */
    private int whiteSpaceCount(Line line) {
        int ret = 0;
        for (int index = 0; index < line.words.size(); index++) {
            Word word = line.words.get(index);
            if (index < line.words.size() - 1 && word.displayItem.isNextWhitespace) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Text and Math use the text size of their paint as their height. Containers take the height
     * of their sqrt or fraction, which is also stored on that info. Any other type returns early
     * and keeps its existing height.
     */
    public void calculateHeight(DisplayItem displayItem) {
        float height;
        if (displayItem.type == DisplayItem.Type.Text
                || displayItem.type == DisplayItem.Type.Math) {
            Paint paint = paintUtility.getPaint(displayItem);
            height = paint.getTextSize();
        } else if (displayItem.type == DisplayItem.Type.Container) {
            if (displayItem.sqrt != null) {
                displayItem.sqrt.height = calculateHeight(displayItem.sqrt.items);
                height = displayItem.sqrt.height;
            } else if (displayItem.frac != null) {
                displayItem.frac.height = calculateFracHeight(displayItem.frac);
                height = displayItem.frac.height;
            } else {
                return;
            }
        } else {
            return;
        }
        displayItem.height = height;
    }

    /**
     * Runs the whole pipeline in a fixed order. Each stage uses the previous stage's output, and
     * sizes must exist before generatePDF lays the items out. It throws when no main file can be
     * chosen.
     */
    public File generate(GeneratePdfData generatePdfData, File font, File file, Handler handler)
            throws Exception {
        sendMessage(handler, 1, "Gather data");

        // All collaborators and the shared PdfState are reset first, so nothing from an earlier
        // run leaks into this one.
        parseItemProcessor.reset();
        imageGenerator.reset();
        tableGenerator.reset();
        PdfState.reset(font);
        canvasProxy.reset();

        TextData mainTexFile = getMainTexFile(generatePdfData.tex);
        if (mainTexFile == null) {
            throw new Exception("[generate] No main file found.");
        }

        String mainTexFileName = mainTexFile.id;
        String mainTexFileData = mainTexFile.text;

        // The parser gets the full tex and bib file lists along with the main file's tokens.
        ProjectInfo projectInfo = new ProjectInfo();
        projectInfo.texFiles = generatePdfData.tex;
        projectInfo.bibFiles = generatePdfData.bibFiles;

        info("Main .tex file: " + mainTexFileName + ".");

        sendMessage(handler, 2, "Tokenize data");

        Lexer lexer = new Lexer();
        List<Token> tokens = lexer.tokenize(mainTexFileData);

        sendMessage(handler, 3, "Parse data");

        Parser parser = new Parser(mainTexFileName);
        List<ParseItem> parseItems = parser.parse(tokens, projectInfo);

        sendMessage(handler, 4, "Generate display items");

        DisplayItemGenerator displayItemGenerator = Injector.create(DisplayItemGenerator.class);
        List<DisplayItem> displayItems = displayItemGenerator.generate(parseItems);

        sendMessage(handler, 5, "Fix references");

        List<BibtexEntry> citedBibtexItems = new ArrayList<>();
        int newBibtexNumber = 1;
        // References are replaced by their number from PdfState.referenceMap; unknown keys and
        // null entries show "?".
        for (DisplayItem dItem : displayItems) {
            if (dItem.isRef) {
                if (PdfState.referenceMap.containsKey(dItem.value)) {
                    RefInfo ri = PdfState.referenceMap.get(dItem.value);
                    dItem.value = ri != null ? (ri.refNumber + "") : "?";
                } else {
                    dItem.value = "?";
                }
            }

            // Citation keys are matched without regard to case. A number of 0 means an entry has
            // not been cited yet, so numbers follow first citation order and repeated citations
            // reuse them. Example: citing b, a, b gives [1], [2], [1].
            if (dItem.isCite) {
                boolean found = false;
                for (BibtexEntry bibtexEntry : PdfState.bibtex) {
                    if (bibtexEntry.getReference().equalsIgnoreCase(dItem.value)) {
                        if (bibtexEntry.number == 0) {
                            bibtexEntry.number = newBibtexNumber;
                            citedBibtexItems.add(bibtexEntry);
                            newBibtexNumber += 1;
                        }
                        dItem.value = "[" + bibtexEntry.number + "]";
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    dItem.value = "?";
                }
            }
        }

        // Expands the first bibliography item only; the loop ends right after the insertion, so
        // iteration does not go on over the grown list.
        int index = 0;
        for (DisplayItem dItem : displayItems) {
            if (dItem.isBibliography) {
                // With the bibliography item at position p, BibtexStart goes to p and pushes that
                // item to p+1. AfterHeader then goes to p+2, and each entry's BibtexItem, number,
                // field values and NewLine follow, ending with BibtexStop.
                displayItems.add(index, DisplayItemFactory.createFormat(DisplayItem.FormatType.BibtexStart));
                index += 2; // skip BibtexStart and the bibliography item
                displayItems.add(index, DisplayItemFactory.createFormat(DisplayItem.FormatType.AfterHeader));

                for (BibtexEntry bibtexEntry : citedBibtexItems) {
                    displayItems.add(++index, DisplayItemFactory.createFormat(DisplayItem.FormatType.BibtexItem));
                    displayItems.add(++index, DisplayItemFactory.createText("[" + bibtexEntry.number + "]", true));

                    for (int i = 0; i < bibtexEntry.fields.size(); i++) {
                        BibtexField fi = bibtexEntry.fields.get(i);

                        for (int k = 0; k < fi.getValues().size(); k++) {
                            // Field values are cast to ParseItemBib, and SPACE tokens are dropped
                            // from the output.
                            ParseItemBib pib = (ParseItemBib) fi.getValues().get(k);
                            if (pib.type == TokenTypeBib.SPACE) {
                                continue;
                            }
                            // A comma follows the last value of every field except the last field.
                            // When a field's last value is a SPACE token it is skipped, so that
                            // field gets no comma.
                            displayItems.add(++index, DisplayItemFactory.createText(pib.value +
                                    (k == fi.getValues().size() - 1 && i < bibtexEntry.fields.size() - 1 ? "," : ""), true));
                        }
                    }
                    displayItems.add(++index, DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                }
                displayItems.add(index + 1, DisplayItemFactory.createFormat(DisplayItem.FormatType.BibtexStop));
                break;
            }
            index++;
        }

        // Calculate sizes of texts, maths and graphics.
        calculateWidth(displayItems);
        calculateHeight(displayItems);
        for (DisplayItem dItem : displayItems) {
            if (dItem.type == DisplayItem.Type.Tabular) {
                // Tables are handled in two passes: the first calculateTableInfo call comes before
                // the words in Line cells are measured, and the second runs with those sizes in
                // place.
                tableGenerator.calculateTableInfo(dItem);
                for (TableCellItem tableCellItem : dItem.table.tableCellItems) {
                    if (tableCellItem.type == TableCellItem.Type.Line) {
                        for (Word word : tableCellItem.line.words) {
                            calculateWidth(word.displayItem);
                            calculateHeight(word.displayItem);
                        }
                    }
                }
                // Recalculate
                tableGenerator.calculateTableInfo(dItem);
            }
        }

        sendMessage(handler, 6, "Generate PDF");

        return generatePDF(displayItems, file);
    }

    /**
     * Returns the layout flags to their start values.
     */
    public void reset() {
        isInIndentMode = false;
        indentModeLineIndex = 0;
        isAfterBlock = false;
    }
}
