/*
 * Static builders that create a DisplayItem of each kind with the fields that kind needs, leaving
 * everything else at the DisplayItem defaults. The factory keeps no state, and each call returns a
 * new item.
 */
package dorberix.verbnox.generator;

import java.io.File;
import java.util.List;

import dorberix.verbnox.generator.figure.ImageGenerator;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbnox.generator.tabular.ColumnDef;
import dorberix.verbnox.generator.tabular.DisplayRow;

public class DisplayItemFactory {

    public static DisplayItem createContainer()
    {
        return new DisplayItem(DisplayItem.Type.Container);
    }

    /**
     * Format markers have no text value; only formatType is set.
     */
    public static DisplayItem createFormat(DisplayItem.FormatType formatType)
    {
        DisplayItem item = new DisplayItem(DisplayItem.Type.Format);
        item.formatType = formatType;
        return item;
    }

    /**
     * The whitespace and inline flags are set before the item, along with its source text,
     * directory and input path, is passed to ImageGenerator.calculateImageInfo.
     */
    public static DisplayItem createImage(String text, File directory, String inputFilePath, boolean isNextWhitespace, boolean isInline) {
        DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Graphic, text);
        displayItem.isNextWhitespace = isNextWhitespace;
        displayItem.isInline = isInline;
        ImageGenerator.calculateImageInfo(text, directory, inputFilePath, displayItem);
        return displayItem;
    }

    public static DisplayItem createLabel(String ctrlSeq) {
        DisplayItem displayItem;
        displayItem = new DisplayItem(DisplayItem.Type.Label, ctrlSeq);
        return displayItem;
    }

    /**
     * Math items never request a following space.
     */
    public static DisplayItem createMath() {
        DisplayItem displayItem;
        displayItem = new DisplayItem(DisplayItem.Type.Math);
        displayItem.isNextWhitespace = false;
        return displayItem;
    }

    /**
     * Stores the given row and column lists themselves, so later changes to those lists show in
     * the item.
     */
    public static DisplayItem createTabular(List<DisplayRow> rows, List<ColumnDef> columns, boolean isNextWhitespace, boolean isInline) {
        DisplayItem displayItem;
        displayItem = new DisplayItem(DisplayItem.Type.Tabular);
        displayItem.rows = rows;
        displayItem.columnDefs = columns;
        displayItem.isNextWhitespace = isNextWhitespace;
        displayItem.isInline = isInline;
        return displayItem;
    }

    public static DisplayItem createText(String text, float fontSize, DisplayItem.FontFace fontFace, boolean isBold, boolean isItalic, boolean isNextWhitespace) {
        DisplayItem displayItem;
        displayItem = new DisplayItem(DisplayItem.Type.Text, text, fontSize, fontFace, isBold, isItalic);
        displayItem.isNextWhitespace = isNextWhitespace;

        return displayItem;
    }


    /**
     * Shortcut with a fixed size of 10, the Default face, and neither bold nor italic.
     */
    public static DisplayItem createText(String text, boolean isNextWhitespace) {
        DisplayItem displayItem;
        displayItem = new DisplayItem(DisplayItem.Type.Text, text, 10f, DisplayItem.FontFace.Default, false, false);
        displayItem.isNextWhitespace = isNextWhitespace;

        return displayItem;
    }

    /**
     * Starts from the two-argument constructor, so fontSize is 10 before scaling. A nonzero
     * mathPosition sets sizeFactor to 0.5 and fontSize to 10 * 0.5 = 5, while zero keeps 10 and a
     * factor of 1. Math text never requests a following space.
     */
    public static DisplayItem createTextMath(String text, MathGenerator.MathTokenType subType, DisplayItem.CustomType customType, boolean hasSqrtLine, boolean isSplittable, int mathPosition) {
        DisplayItem displayItem;
        displayItem = new DisplayItem(DisplayItem.Type.Text, text);

        displayItem.isMath = true;
        displayItem.mathPosition = mathPosition;
        if (mathPosition != 0)
        {
            displayItem.sizeFactor = 0.5f;
            displayItem.fontSize *= displayItem.sizeFactor;
        }
        displayItem.subType = subType;
        displayItem.isNextWhitespace = false;
        displayItem.isSplittable = isSplittable;
        displayItem.customType = customType;
        displayItem.hasSqrtLine = hasSqrtLine;

        return displayItem;
    }
}
