/*
 * Collects layout items in call order and later renders them onto paginated PDF canvases. Callers
 * queue items with the add methods and addPageBreak, then call draw(). draw() sums item heights,
 * plus reserved footnote space, until the text area would overflow. At that point drawPage renders
 * the gathered streak and pdfUtility starts a new page. drawPage moves a y cursor down the page,
 * and drawLine places words left to right. The private draw dispatches on each display item's type
 * and recurses through math, fractions, roots, tables, superscripts and subscripts. Page geometry
 * comes from the static fields of PdfState.
 */
package dorberix.verbnox.proxy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.math.SqrtInfo;
import dorberix.verbnox.generator.tabular.TableInfo;
import dorberix.verbnox.pdf.Line;
import dorberix.verbnox.pdf.LineHeightInfo;
import dorberix.verbnox.pdf.Lines;
import dorberix.verbnox.pdf.PaintUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.PdfUtility;
import dorberix.verbnox.pdf.PositionUtility;
import dorberix.verbnox.pdf.TableCellItem;
import dorberix.verbnox.pdf.Word;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class CanvasProxy {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * These are small pixel nudges. offsetSeparatorLine lengthens the fraction bar and lowers it
     * by half a unit. offsetSqrtLine lowers the top end of the radical's long stroke.
     */
    private final float offsetSeparatorLine = 0.5f,
        offsetSqrtLine = 1f;

    private final PaintUtility paintUtility;
    private final PdfUtility pdfUtility;
    private final DisplayItemUtility displayItemUtility;
    /**
     * The add methods fill this queue and draw() reads it. It is not cleared after drawing; only
     * reset() empties it.
     */
    private final List<CanvasItem> canvasItems = new ArrayList<>();

    public CanvasProxy(PaintUtility paintUtility, PdfUtility pdfUtility,
                       DisplayItemUtility displayItemUtility) {
        this.paintUtility = paintUtility;
        this.pdfUtility = pdfUtility;
        this.displayItemUtility = displayItemUtility;
    }

    /**
     * Draws one display item with its baseline at baselineY, then its superscripts and subscripts,
     * both starting at the item's right edge. Each script item goes through this same method, so
     * scripts of scripts are drawn too.
     */
    private void draw(Canvas canvas, DisplayItem displayItem, float startX, float baselineY, Paint paint) {

        // A container draws content of its own only when it holds a root or a fraction. A
        // container with neither still gets its scripts drawn below.
        if (displayItem.type == DisplayItem.Type.Container) {
            if (displayItem.sqrt != null) {
                drawSqrt(canvas, displayItem, startX, baselineY);
            } else {
                if (displayItem.frac != null) {
                    drawFrac(canvas, displayItem.frac, startX, baselineY, paint);
                }
            }
        } else if (displayItem.type == DisplayItem.Type.Text) {

            // Correct baseline position for footnote numbers
            if (displayItem.isFootnoteNumber) {
                canvas.drawText(displayItem.value, startX, baselineY - 6, paint);
            } else {
                canvas.drawText(displayItem.value, startX, baselineY, paint);
            }

        } else if (displayItem.type == DisplayItem.Type.Math) {
            drawMath(canvas, displayItem.math, startX, baselineY);
        } else if (displayItem.type == DisplayItem.Type.Graphic) {
            if (displayItem.image != null) {
                // The bitmap's bottom edge rests on the baseline, so it extends upward by its
                // height. For example, height 40 at baseline 300 spans y 260 to 300.
                RectF destRect = new RectF(startX, baselineY - displayItem.image.height, startX + displayItem.image.width, baselineY);
                canvas.drawBitmap(displayItem.image.bitmap, null, destRect, paintUtility.getGenericPaint());
            }
        } else if (displayItem.type == DisplayItem.Type.Tabular) {
            drawTable(canvas, displayItem.table, startX, baselineY);
        }

        // Both script runs start at startX plus this width. The main item's height sets how high
        // the superscripts sit.
        float mainItemHeight = displayItemUtility.getHeight(displayItem);
        float mainItemWidth = displayItemUtility.getWidth(displayItem, true);
        float tempEndX = startX + mainItemWidth;
        // Each script item is centred vertically against the tallest item in its run. With a
        // tallest height of 20 and an item of 12, the item shifts by (20-12)/2 = 4.
        float maxHeight = getMaxHeight(displayItem.superScript);

        for (DisplayItem item : displayItem.superScript) {
            Paint itemPaint = paintUtility.getPaint(item);
            float itemWidth = displayItemUtility.getWidth(item);
            float itemHeight = displayItemUtility.getHeight(item);
            float yDiff = (maxHeight - itemHeight) / 2;
            // The superscript baseline is the main item's top plus 6, less the centring shift. For
            // example, a main height of 20 at baseline 300 gives 286 before the shift.
            draw(canvas, item, tempEndX, baselineY - mainItemHeight + 6 - yDiff, itemPaint);
            tempEndX += itemWidth;
        }

        // Subscripts start right after the main item as well.
        float subStartX = startX + mainItemWidth;
        float maxHeightSub = getMaxHeight(displayItem.subScript);
        for (DisplayItem item : displayItem.subScript) {
            Paint itemPaint = paintUtility.getPaint(item);
            float itemWidth = displayItemUtility.getWidth(item);
            float itemHeight = displayItemUtility.getHeight(item);
            float heightDiff = (maxHeightSub - itemHeight) / 2;
            // The subscript baseline drops by the item's own height less 2, plus the centring
            // shift. For example, a 10-high item under baseline 300 lands at 308 before the shift.
            draw(canvas, item, subStartX, baselineY + itemHeight - 2 + heightDiff, itemPaint);
            subStartX += itemWidth;
        }
    }

    /**
     * Draws a fraction with its bar one bottom-part height above the baseline. The bottom part
     * keeps the original baseline, and the top part's baseline sits at the bar.
     */
    private void drawFrac(Canvas canvas, FracInfo fracInfo, float startX, float baselineY, Paint paint) {

        float lineWidth = displayItemUtility.getWidth(fracInfo);
        float lineHeight = displayItemUtility.getHeight(fracInfo.bottom);
        float middleLineStartX = startX;
        // With a bottom part 14 high at baseline 300, the bar is drawn at y 286.5 and reaches 0.5
        // past the fraction's width.
        float middleLineEndX = startX + lineWidth + offsetSeparatorLine;
        float middleLineStartY = baselineY - (lineHeight - offsetSeparatorLine); // Note lineHeight here is a height of bottom part.

        // Both values stay zero here, so the subtractions and additions below leave every y
        // unchanged.
        float fracAlignPaddingVertical = 0;
        float fracBottomPartOffset = 0;

        // Draw middle separator line
        canvas.drawLine(middleLineStartX, middleLineStartY - fracAlignPaddingVertical - fracBottomPartOffset,
            middleLineEndX, middleLineStartY - fracAlignPaddingVertical - fracBottomPartOffset, paintUtility.getGenericPaint());

        // Draw top part
        drawFracPart(canvas, startX, baselineY - fracAlignPaddingVertical - lineHeight + fracBottomPartOffset, fracInfo.top);

        // Draw bottom part
        drawFracPart(canvas, startX, baselineY - fracAlignPaddingVertical + fracBottomPartOffset, fracInfo.bottom);
    }

    /**
     * Lays out one side of a fraction as a throwaway text line, with each item centred against the
     * tallest. The line is drawn with its baseline at startY, starting at startX.
     */
    private void drawFracPart(Canvas canvas, float startX, float startY, List<DisplayItem> displayItems) {

        float maxHeight = getMaxHeight(displayItems);
        Line line = new Line();

        for (int i = 0; i < displayItems.size(); i++) {

            DisplayItem displayItem = displayItems.get(i);
            float itemWidth = displayItemUtility.getWidth(displayItem);
            float itemHeight = displayItemUtility.getHeight(displayItem);
            displayItem.mathPosition = 0;
            Word word = new Word(displayItem, itemWidth, itemHeight, paintUtility.getPaint(displayItem));
            word.offsetY = (maxHeight - itemHeight) / 2;
            line.words.add(word);
        }

        // Draw math line.
        CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, startX - PdfState.pagePaddingLeft, 0);
        drawLine(canvas, canvasItem, startY);
    }

    /**
     * Puts the image's top-left corner at (x, y). By contrast, draw() rests a graphic's bottom
     * edge on the baseline.
     */
    private void drawImage(Canvas canvas, ImageInfo imageInfo, float x, float y) {
        RectF destRect = new RectF(x, y, x + imageInfo.width, y + imageInfo.height);
        Canvas pageCanvas = pdfUtility.getCanvas();
        pageCanvas.drawBitmap(imageInfo.bitmap, null, destRect, paintUtility.getGenericPaint());
    }

    /**
     * Draws a line's words left to right on baseline y, starting at the page's left padding plus
     * the item's leftPadding. Each word's advance comes from displayItemUtility, which receives
     * the extra per-blank space and a flag that is true only for the last word.
     */
    private void drawLine(Canvas canvas, CanvasItem canvasItem, float y) {

        Line line = canvasItem.line;
        float startX = canvasItem.leftPadding;
        float addedSpacePerWhiteSpace = canvasItem.additionalSpacePerWhiteSpace;

        for (int j = 0; j < line.words.size(); j++) {

            Word word = line.words.get(j);
            DisplayItem wordDisplayItem = word.displayItem;
            // A list marker hangs left of the text start, with its right edge 8 units before it.
            // The marker does not advance x, so the first real word still starts at startX, and
            // its offsetY is not applied.
            if (wordDisplayItem.customType == DisplayItem.CustomType.ListItem) {
                draw(canvas, wordDisplayItem, PdfState.pagePaddingLeft + startX - word.width - 8, y, word.paint);
            } else {
                // offsetY raises a word above the baseline; the line builders in this class set it
                // to centre each word against the tallest.
                draw(canvas, wordDisplayItem, PdfState.pagePaddingLeft + startX, y - word.offsetY, word.paint);

                if (word.displayItem.hasUnderline) {
                    // The underline is drawn 1 unit below the baseline and spans the word's
                    // measured width, not its advance.
                    canvas.drawLine(PdfState.pagePaddingLeft + startX, y + 1,
                        PdfState.pagePaddingLeft + startX + word.width, y + 1, paintUtility.getSqrtPaint());
                }

                startX += displayItemUtility.getWidth(word.displayItem, addedSpacePerWhiteSpace, j == line.words.size() - 1);
            }
        }
    }

    /**
     * Draws inline math as a sub-line starting at startX, with each item centred vertically on the
     * tallest and no extra space per blank.
     */
    private void drawMath(Canvas canvas, MathInfo mathInfo, float startX, float baselineY) {

        float maxHeight = getMaxHeight(mathInfo.mathItems);
        Line line = new Line();
        // This offsets the page padding that drawLine adds, the same way drawFracPart does.
        startX -= PdfState.pagePaddingLeft;
        for (DisplayItem displayItem : mathInfo.mathItems) {
            Paint paint = paintUtility.getPaint(displayItem);
            float width = displayItemUtility.getWidth(displayItem);
            float height = displayItemUtility.getHeight(displayItem);
            Word word = new Word(displayItem, width, height, paint);
            word.offsetY = (maxHeight - height) / 2;
            line.words.add(word);
        }
        CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, startX, 0);
        drawLine(canvas, canvasItem, baselineY);
    }

    /**
     * Renders one page's streak from the top down. Lines move y down by their height before
     * drawing, so y is their baseline, and by their below-depth after. Tables move y down before
     * drawing and are anchored at their bottom. Images are drawn at the current y and then move
     * it. Footnotes of words on the page are gathered and drawn at the bottom.
     */
    private void drawPage(List<CanvasItem> items) {

        float y = PdfState.pagePaddingTop;
        Canvas canvas = pdfUtility.getCanvas();
        List<Line> footNotes = new ArrayList<>();
        float footNotesHeight = 0;

        for (int i = 0; i < items.size(); i++) {

            CanvasItem canvasItem = items.get(i);
            if (canvasItem.canvasType == CanvasType.line) {

                LineHeightInfo lineHeightInfo = displayItemUtility.getLineHeight(canvasItem.line);
                float textHeight = lineHeightInfo.height;
                y += textHeight;

                drawLine(canvas, canvasItem, y);
                y += lineHeightInfo.below;

                for (Word word : canvasItem.line.words) {
                    // draw() adds the same getBlockHeight sums when it decides what fits, so the
                    // notes fit in the space reserved there.
                    if (word.displayItem.footNote.size() > 0) {

                        Lines lines = displayItemUtility.getBlockHeight(word.displayItem.footNote);
                        footNotesHeight += lines.height;

                        footNotes.addAll(lines.line);
                    }
                }
            } else if (canvasItem.canvasType == CanvasType.table) {
                // The table's x comes from its alignment and width. drawTable subtracts the height
                // again, so the table's top lands at the previous y.
                float leftSpace = PositionUtility.getXPosition(canvasItem.tableInfo.alignment,
                    canvasItem.tableInfo.width, 0);
                y += canvasItem.tableInfo.height;
                drawTable(canvas, canvasItem.tableInfo, leftSpace, y);
            } else if (canvasItem.canvasType == CanvasType.image) {
                float leftSpace = PositionUtility.getXPosition(canvasItem.imageInfo.alignment,
                    canvasItem.imageInfo.width, 0);
                drawImage(canvas, canvasItem.imageInfo, leftSpace, y);
                y += canvasItem.imageInfo.height;
            } else if (canvasItem.canvasType == CanvasType.verticalSpace) {
                y += canvasItem.verticalSpace;
            }
        }

        // Draw footnotes and their separator line if available.
        if (footNotesHeight > 0 && footNotes.size() > 0) {
            // Footnotes stack upward from the end of the text area, starting footNotesHeight above
            // it, beneath a rule one third of the text width long.
            float endOfTextPage = PdfState.endOfTextPage();
            float startY = endOfTextPage - footNotesHeight;

            // Draw footnotes separator line.
            canvas.drawLine(PdfState.pagePaddingLeft, startY,
                PdfState.pagePaddingLeft + PdfState.textWidth / 3, startY, paintUtility.getGenericPaint());

            for (Line line : footNotes) {

                LineHeightInfo lineHeightInfo = displayItemUtility.getLineHeight(line);
                startY += lineHeightInfo.height;

                // Footnote lines get zero left padding and no extra space per blank.
                CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, 0, 0);
                drawLine(canvas, canvasItem, startY);

                startY += lineHeightInfo.below;
            }
        }
    }

    /**
     * Draws the radical as three strokes scaled by sizeFactor: a short tick, a drop to the
     * baseline, then a long stroke up to (startX + width, baselineY - height + offsetSqrtLine).
     * With sizeFactor 1, startX 0 and baseline 100, the path runs (2,97) to (4,96) to (6,100) to
     * (width, 101 - height).
     */
    private void drawSqrt(Canvas canvas, float startX, float baselineY, float width, float height, float sizeFactor) {

        float extraSqrtWidth = 2f * sizeFactor;
        float startX0 = startX + extraSqrtWidth;
        float startY0 = baselineY - 3 * sizeFactor;
        float endX0 = startX + 2 * extraSqrtWidth;
        float endY0 = baselineY - 2 * extraSqrtWidth;
        float endX1 = endX0 + extraSqrtWidth;
        float endY1 = baselineY;
        float endX2 = startX + width;
        float endY2 = baselineY - height + offsetSqrtLine;

        // Draw first segment.
        canvas.drawLine(startX0, startY0, endX0, endY0, paintUtility.getSqrtPaint());

        // Draw second segment.
        canvas.drawLine(endX0, endY0, endX1, endY1, paintUtility.getSqrtPaint());

        // Draw third segment.
        canvas.drawLine(endX1, endY1, endX2, endY2, paintUtility.getSqrtPaint());
    }

    /**
     * Sizes the radical to the tallest item in the given list.
     */
    private void drawSqrt(Canvas canvas, float startX, float baselineY, float itemWidth, float sizeFactor, List<DisplayItem> displayItems, int rootCorrection) {

        float height = getMaxHeight(displayItems);
        drawSqrt(canvas, startX, baselineY, itemWidth, height, sizeFactor);
    }

    /**
     * Draws a root container in four steps. It finds the first root-index item and draws the
     * radical sign after that item's width. It overlines each item marked hasSqrtLine and collects
     * those items into one line drawn after the sign. Finally, it prints the index text above the
     * sign.
     */
    private void drawSqrt(Canvas canvas, DisplayItem displayItem, float startX, float baselineY) {

        SqrtInfo sqrtInfo = displayItem.sqrt;
        float maxHeight = getMaxHeight(sqrtInfo.items);
        Line line = new Line();
        float maxSqrtWidth = 0, sqrtRootSynbolWidth = 0;

        // Determine root label and its size.
        DisplayItem sqrtRoot = null;
        // Only the first SqrtRoot item counts. Its width pushes the radical right to leave room
        // for the index.
        for (DisplayItem item : sqrtInfo.items) {

            if (item.customType == DisplayItem.CustomType.SqrtRoot) {
                sqrtRoot = item;
                sqrtRootSynbolWidth = displayItemUtility.getWidth(sqrtRoot);
                break;
            }
        }

        float x = startX;
        float lineOffsetX = 0;
        for (DisplayItem item : sqrtInfo.items) {
            float itemWidth = displayItemUtility.getWidth(item);
            // x steps through the same positions the text line will use, so each overline sits
            // over its own item.
            if (item.customType == DisplayItem.CustomType.Sqrt) {

                if (sqrtRoot != null) {
                    x += sqrtRootSynbolWidth;
                }

                drawSqrt(canvas, x, baselineY, itemWidth, item.sizeFactor, sqrtInfo.items, 0);
                x += itemWidth;
                maxSqrtWidth = itemWidth;
                // The text line starts after the sign, and after the index as well when there is
                // one. If several Sqrt items exist, the last one sets this offset.
                lineOffsetX = sqrtRoot != null ? sqrtRootSynbolWidth + itemWidth : itemWidth;
            } else if (item.hasSqrtLine) {

                float lineWidth = displayItemUtility.getWidth(item);
                float lineHeight = displayItemUtility.getHeight(item);
                item.mathPosition = 0;

                Word word = new Word(item, lineWidth, lineHeight, paintUtility.getPaint(item));
                word.offsetY = (maxHeight - lineHeight) / 2;
                line.words.add(word);

                // The overline spans the item's width at a height chosen by mathPosition, measured
                // from the tallest item in the root.
                float middleLineStartY = baselineY, middleLineEndX = x + itemWidth;
                if (item.mathPosition > 0) { // Top line
                    middleLineStartY = baselineY - maxHeight + 1 - 6;
                } else if (item.mathPosition < 0) { // Bottom line
                    middleLineStartY = baselineY + 1 - 2;
                } else { // Center line
                    middleLineStartY = baselineY - maxHeight + 1;
                }

                // Draw sqrt line that is drawn above the sqrt.
                canvas.drawLine(x, middleLineStartY, middleLineEndX, middleLineStartY, paintUtility.getSqrtPaint());

                x += lineWidth;
            }
        }

        // Draw root.
        if (sqrtRoot != null) {
            // The index starts half the sign's width right of startX and is raised 5 units per
            // size factor. The index is drawn with a paint chosen by its font size.
            float extraSpacingY = 5;
            canvas.drawText(sqrtRoot.value, startX + maxSqrtWidth / 2, baselineY - sqrtRoot.sizeFactor * extraSpacingY, paintUtility.getPaint(sqrtRoot.fontSize));
        }

        // Draw sqrt line
        CanvasItem canvasItem = new CanvasItem(CanvasType.line, line, startX + lineOffsetX - PdfState.pagePaddingLeft, 0);
        drawLine(canvas, canvasItem, baselineY);
    }

    /**
     * Draws a table whose bottom edge is at startY. Cell coordinates are measured from the table's
     * top, so each is offset by startY minus the height. Bars become ruled strokes, and line cells
     * become text lines whose baseline is the cell top plus the line's height. Every cell is
     * shifted 8 units right of startX.
     */
    private void drawTable(Canvas canvas, TableInfo tableInfo, float startX, float startY) {

        Paint linePaint = paintUtility.getTableLinePaint();

        for (int j = 0; j < tableInfo.tableCellItems.size(); j++) {
            TableCellItem tableCellItem = tableInfo.tableCellItems.get(j);

            if (tableCellItem.type == TableCellItem.Type.Bar) {
                float lineStartX = startX + tableCellItem.startX + 8;
                float lineStopX = startX + tableCellItem.stopX + 8;
                canvas.drawLine(lineStartX, startY + tableCellItem.startY - tableInfo.height,
                    lineStopX, startY + tableCellItem.stopY - tableInfo.height, linePaint);
            } else if (tableCellItem.type == TableCellItem.Type.Line) {

                CanvasItem canvasItem = new CanvasItem(CanvasType.line, tableCellItem.line,
                    startX + tableCellItem.startX + 8, 0);

                drawLine(canvas, canvasItem, startY - tableInfo.height + tableCellItem.startY + tableCellItem.lineHeightInfo.height);
            }
        }
    }

    /**
     * Returns the tallest item's height, or 0 for an empty list. Because it starts at 0, the
     * result is never below 0.
     */
    private float getMaxHeight(List<DisplayItem> displayItems) {

        float maxHeight = 0;
        for (DisplayItem item : displayItems) {
            float itemHeight = displayItemUtility.getHeight(item);
            if (maxHeight < itemHeight) {
                maxHeight = itemHeight;
            }
        }

        return maxHeight;
    }

    /**
     * The add methods only queue items; nothing is drawn until draw() runs, and items are
     * paginated in the order they were added.
     */
    public void add(float verticalSpace) {
        canvasItems.add(new CanvasItem(CanvasType.verticalSpace, verticalSpace));
    }

    public void add(ImageInfo imageInfo) {
        canvasItems.add(new CanvasItem(CanvasType.image, imageInfo));
    }

    public void add(TableInfo tableInfo) {
        canvasItems.add(new CanvasItem(CanvasType.table, tableInfo));
    }

    public void add(Line line, float leftPadding, float additionalSpacePerWhiteSpace) {
        canvasItems.add(new CanvasItem(CanvasType.line, line, leftPadding, additionalSpacePerWhiteSpace));
    }

    /**
     * A break ends the page only if the page already holds items. A break that comes first on a
     * page is kept in the streak but draws nothing.
     */
    public void addPageBreak() {
        canvasItems.add(new CanvasItem(CanvasType.pageBreak));
    }

    /**
     * Paginates the queue. Each item's height adds to y, and the footnote height met so far is
     * reserved as well. When an item would reach the text area's bottom, or a page break follows
     * content, the streak is drawn and a new page started. The same item is then retried on the
     * fresh page. The first item of a page is always accepted, so an item taller than a page is
     * still drawn and the loop cannot repeat forever.
     */
    public void draw() {

        float y = PdfState.pagePaddingTop;
        List<CanvasItem> streak = new ArrayList<>();
        float footNotesHeight = 0;

        for (int i = 0; i < canvasItems.size(); i++) {

            CanvasItem canvasItem = canvasItems.get(i);

            float heightChange = 0;
            boolean forceNewPage = false;

            if (canvasItem.canvasType == CanvasType.line) {

                LineHeightInfo lineHeightInfo = displayItemUtility.getLineHeight(canvasItem.line);
                // A line's footnotes are counted against this page as soon as the line is
                // considered, even if the line then moves to the next page.
                heightChange = lineHeightInfo.full();

                for (Word word : canvasItem.line.words) {
                    if (word.displayItem.footNote.size() > 0) {
                        Lines lines = displayItemUtility.getBlockHeight(word.displayItem.footNote);
                        footNotesHeight += lines.height;
                    }
                }
            } else if (canvasItem.canvasType == CanvasType.table) {
                heightChange = canvasItem.tableInfo.height;
            } else if (canvasItem.canvasType == CanvasType.image) {
                heightChange = canvasItem.imageInfo.height;
            } else if (canvasItem.canvasType == CanvasType.verticalSpace) {
                heightChange = canvasItem.verticalSpace;
            } else if (canvasItem.canvasType == CanvasType.pageBreak) {
                if (streak.size() > 0) {
                    forceNewPage = true;
                }
            }

            if (streak.size() == 0) {

                streak.add(canvasItem);
                y += heightChange;
            } else {

                if (forceNewPage || y + heightChange + footNotesHeight >= PdfState.pagePaddingTop + PdfState.textHeight) {

                    drawPage(streak);
                    pdfUtility.startNewPage();
                    streak.clear();
                    y = PdfState.pagePaddingTop;

                    // Put same line to the next page again.
                    --i;
                    // The footnote total is cleared because the retried item adds its own
                    // footnotes again on the new page.
                    footNotesHeight = 0;
                } else {
                    streak.add(canvasItem);
                    y += heightChange;
                }
            }
        }

        // The last partial page is drawn without starting another page; startNewPage runs only
        // between pages.
        if (streak.size() > 0) {
            drawPage(streak);
        }
    }

    /**
     * Empties the queue so the proxy can be reused. draw() leaves items in place, so calling it
     * twice without reset draws them again.
     */
    public void reset() {
        canvasItems.clear();
    }
}
