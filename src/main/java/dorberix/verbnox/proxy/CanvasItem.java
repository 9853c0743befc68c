/*
 * Describes one entry in the page drawing queue: a type tag plus the payload that type reads. The
 * payload is a text line with its left padding and extra space per blank, a vertical gap, an image
 * or a table. Each constructor fills only the fields its type uses, so the rest stay null or zero.
 */
package dorberix.verbnox.proxy;

import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.tabular.TableInfo;
import dorberix.verbnox.pdf.Line;

public class CanvasItem {

    /**
     * The drawing code has no branch for none or pageBreak, so an item of either type adds no
     * height and draws nothing.
     */
    public CanvasType canvasType = CanvasType.none;

    public Line line;
    public float leftPadding, additionalSpacePerWhiteSpace;
    public float verticalSpace;
    public ImageInfo imageInfo;
    public TableInfo tableInfo;

    public CanvasItem(CanvasType canvasType) {
        this.canvasType = canvasType;
    }

    public CanvasItem(CanvasType canvasType, float verticalSpace) {
        this.canvasType = canvasType;
        this.verticalSpace = verticalSpace;
    }

    public CanvasItem(CanvasType canvasType, ImageInfo imageInfo) {
        this.canvasType = canvasType;
        this.imageInfo = imageInfo;
    }

    public CanvasItem(CanvasType canvasType, TableInfo tableInfo) {
        this.canvasType = canvasType;
        this.tableInfo = tableInfo;
    }

    public CanvasItem(CanvasType canvasType, Line line, float leftPadding, float additionalSpacePerWhiteSpace) {
        this.canvasType = canvasType;
        this.line = line;
        this.leftPadding = leftPadding;
        this.additionalSpacePerWhiteSpace = additionalSpacePerWhiteSpace;
    }

    @Override
    public String toString() {
        return "(" + canvasType + ")";
    }
}
