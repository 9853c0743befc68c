/*
 * Holds a line's height and the extent below it; full returns their sum, and empty gives zeros.
 */
package dorberix.verbnox.pdf;

public class LineHeightInfo {
    public float height;
    public float below;

    public LineHeightInfo(float height, float below) {
        this.height = height;
        this.below = below;
    }

    public static LineHeightInfo empty() {
        return new LineHeightInfo(0, 0);
    }

    public float full() {
        return height + below;
    }
}
