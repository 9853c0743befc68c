/*
 * Describes one drawable piece of a table cell: a Bar with start and stop coordinates, or a Line
 * of words with a start point and extra space per whitespace. Each constructor sets only its own
 * fields and leaves the rest at default values, and the type is whatever the caller passes. Both
 * constructors store a LineHeightInfo.
 */
package dorberix.verbnox.pdf;

public class TableCellItem {

    public enum Type {
        Bar,
        Line,
    }

    public Line line;
    public float additionalSpacePerWhiteSpace;
    public Type type;
    public float startX;
    public float startY;
    public float stopX;
    public float stopY;
    public LineHeightInfo lineHeightInfo;

    public TableCellItem(Type type, float startX, float startY, float stopX, float stopY, LineHeightInfo lineHeightInfo) {
        this.type = type;
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
        this.lineHeightInfo = lineHeightInfo;
    }

    public TableCellItem(Type type, Line line, float startX, float startY, float additionalSpacePerWhiteSpace, LineHeightInfo lineHeightInfo) {
        this.type = type;
        this.line = line;
        this.startX = startX;
        this.startY = startY;
        this.additionalSpacePerWhiteSpace = additionalSpacePerWhiteSpace;
        this.lineHeightInfo = lineHeightInfo;
    }
}
