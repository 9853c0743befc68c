/*
 * Pairs a display item with its measured width and height and the paint used to draw it. The
 * offsetY field is subtracted from the baseline when the word is drawn, which lets shorter items
 * be centred against taller ones.
 */
package dorberix.verbnox.pdf;

import android.graphics.Paint;

import dorberix.verbnox.generator.DisplayItem;

public class Word {

    public float width, height;
    public float offsetY;

    public DisplayItem displayItem;
    public Paint paint;

    public Word(DisplayItem displayItem, float width, float height, Paint paint) {
        this.displayItem = displayItem;
        this.width = width;
        this.height = height;
        this.paint = paint;
    }

    @Override
    public String toString() {
        return "$" + displayItem.value + ": " + width + "/" + height + "$";
    }
}
