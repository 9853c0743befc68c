/*
 * Computes a horizontal alignment and the start x of a run of a given length from PdfState. The
 * centering flags win over right flush, and every other flush type counts as left.
 */
package dorberix.verbnox.pdf;

import dorberix.verbnox.generator.DisplayItem;

public class PositionUtility {

    public static Alignment getAlignment() {
        if (PdfState.isCentered || PdfState.isEnvironmentCentered) {
            return Alignment.center;
        }
        if (PdfState.flushType == DisplayItem.FlushType.Right) {
            return Alignment.right;
        }

        return Alignment.left;
    }

    public static float getXPosition(Alignment alignment, float length, float padding) {
        float x = PdfState.pagePaddingLeft;
        if (alignment == Alignment.center) {
            // Padding is added only when centered; e.g. a length of 100 with the defaults gives
            // 120 + 135 + padding.
            x += (PdfState.textWidth - length) / 2 + padding;
        } else if (alignment == Alignment.right) {
            // The run ends at the right edge of the text block; e.g. a length of 100 gives 120 +
            // 370 - 100 = 390.
            x += PdfState.textWidth - length;
        }

        return x;
    }
}
