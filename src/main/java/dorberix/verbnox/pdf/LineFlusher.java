/*
 * Positions a finished line of words horizontally and hands it to the canvas proxy. flushLine
 * chooses the start x from the centering flags in PdfState or from the flush type, measuring the
 * line with getLineWidth when it needs to. add then shifts that x by
 * PdfState.additionalPadding.left before drawing. An empty line is skipped entirely.
 */
package dorberix.verbnox.pdf;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.proxy.CanvasProxy;

public class LineFlusher {
    private final CanvasProxy canvasProxy;
    private final DisplayItemUtility displayItemUtility;

    public LineFlusher(CanvasProxy canvasProxy, DisplayItemUtility displayItemUtility) {
        this.canvasProxy = canvasProxy;
        this.displayItemUtility = displayItemUtility;
    }

    private void add(Line line, float startX, float startY) {
        // additional padding
        startX += PdfState.additionalPadding.left;

        // add
        canvasProxy.add(line, startX, startY);
    }

    /**
     * Sums the width of each word, passing true only for the last word so getWidth can tell the
     * final word apart.
     */
    private float getLineWidth(Line line, float fontSize) {
        float lineWidth = 0;
        for (int i = 0; i < line.words.size(); i++) {
            Word word = line.words.get(i);
            lineWidth += displayItemUtility.getWidth(word.displayItem, fontSize, i == line.words.size() - 1);
        }

        return lineWidth;
    }

    public void flushLine(Line line, DisplayItem.FlushType flushType, float fontSize) {
        // nothing to flush => return
        if (line.words.size() == 0) {
            return;
        }

        // print different if centered
        // center takes precedence over left/right
        // if in environment is center, then ignore other flushes as well
        if (PdfState.isCentered || PdfState.isEnvironmentCentered) {
            float lineWidth = getLineWidth(line, fontSize);
            float startX = (PdfState.textWidth - lineWidth) / 2;
            add(line, startX, fontSize);
        } else {
            // reset for left and right flush
            if (flushType == DisplayItem.FlushType.Left || flushType == DisplayItem.FlushType.Right) {
                // For left and right flush, the value passed on as the last argument to add, and
                // used to measure the line below, becomes 0.
                fontSize = 0;
            }

            if (flushType == DisplayItem.FlushType.Right) {
                float lineWidth = getLineWidth(line, fontSize);
                float startX = PdfState.textWidth - lineWidth;
                add(line, startX, fontSize);
            } else {
                // Justified and left lines start at the line's own leftPadding.
                add(line, line.leftPadding, fontSize);
            }
        }
    }
}
