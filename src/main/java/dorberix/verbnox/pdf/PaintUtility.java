/*
 * Builds Android Paint objects for text, math, debug marks and lines, loading bundled fonts
 * through ResourcesCompat on every call. getPaint(DisplayItem) maps an item's font face, its bold,
 * italic and math flags and its footnote flag to one font resource and a text size. The other
 * methods return fixed stroke settings for the frame, page numbers, square roots and table lines.
 * Nothing is cached, so each call returns a new Paint.
 */
package dorberix.verbnox.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbtex.R;

public class PaintUtility {
    private final Context context;

    public PaintUtility(Context context) {
        this.context = context;
    }

    /**
     * The two debug paints are identical except for their color.
     */
    public Paint getDebugPaint1() {
        Typeface typeface = ResourcesCompat.getFont(context, R.font.cmunrm);

        Paint fontPaint = new Paint();
        fontPaint.setStrokeWidth(0.5f);
        fontPaint.setTypeface(typeface);
        fontPaint.setColor(Color.parseColor("#0000FF"));

        return fontPaint;
    }

    public Paint getDebugPaint2() {
        Typeface typeface = ResourcesCompat.getFont(context, R.font.cmunrm);

        Paint fontPaint = new Paint();
        fontPaint.setStrokeWidth(0.5f);
        fontPaint.setTypeface(typeface);
        fontPaint.setColor(Color.parseColor("#FF0000"));

        return fontPaint;
    }

    /**
     * Regular font with a thin stroke; PdfUtility uses it for the text frame and for page numbers.
     */
    public Paint getGenericPaint() {
        Typeface typeface = ResourcesCompat.getFont(context, R.font.cmunrm);

        Paint fontPaint = new Paint();
        fontPaint.setStrokeWidth(0.25f);
        fontPaint.setTypeface(typeface);

        return fontPaint;
    }

    /**
     * Uses the math font at the given size with the default color.
     */
    public Paint getPaint(float fontSize) {
        Typeface typeface = ResourcesCompat.getFont(context, R.font.latinmodernmath);

        Paint fontPaint = new Paint();
        fontPaint.setTextSize(fontSize);
        fontPaint.setTypeface(typeface);

        return fontPaint;
    }

    public Paint getPaint(DisplayItem displayItem) {
        int color = Color.parseColor("#000000");

        Typeface cmunrm = ResourcesCompat.getFont(context, R.font.cmunrm); // = regular
        Typeface cmunbx = ResourcesCompat.getFont(context, R.font.cmunbx); // = bold
        Typeface cmunci = ResourcesCompat.getFont(context, R.font.cmunci); // = italic
        Typeface cmunbi = ResourcesCompat.getFont(context, R.font.cmunbi); // = bold and italic
        Typeface cmuntt = ResourcesCompat.getFont(context, R.font.cmuntt); // = typewriter

        Typeface latinModernMath = ResourcesCompat.getFont(context, R.font.latinmodernmath);

        Paint fontPaint = new Paint();
        fontPaint.setColor(color);
        // Footnote numbers are drawn at half size; e.g. a fontSize of 10 gives 5.
        fontPaint.setTextSize(displayItem.isFootnoteNumber ? displayItem.fontSize * 0.5f : displayItem.fontSize);

        // The typewriter face ignores the bold and italic flags.
        if (displayItem.fontFace == DisplayItem.FontFace.Typewriter) {
            fontPaint.setTypeface(cmuntt);
        } else {
            if (displayItem.isBold && displayItem.isItalic) {
                fontPaint.setTypeface(cmunbi);
            } else if (displayItem.isBold) {
                fontPaint.setTypeface(cmunbx);
            } else if (displayItem.isItalic) {
                fontPaint.setTypeface(cmunci);
            } else {
                fontPaint.setTypeface(cmunrm);
            }
        }

        // For math, this overrides whatever face was chosen above: letters get the italic font,
        // and every other math token gets the math font.
        if (displayItem.isMath) {
            if (displayItem.subType == MathGenerator.MathTokenType.LETTER) {
                fontPaint.setTypeface(cmunci);
            } else {
                // not letter, but special char e.g. (), [], {}, +, -, etc.
                fontPaint.setTypeface(latinModernMath);
            }
        }

        return fontPaint;
    }

    /**
     * Sets only stroke width and a round cap; no typeface or text size.
     */
    public Paint getSqrtPaint() {
        Paint sqrtPaint = new Paint();
        sqrtPaint.setStrokeWidth(0.25f);
        sqrtPaint.setStrokeCap(Paint.Cap.ROUND);

        return sqrtPaint;
    }

    public Paint getTableLinePaint() {
        Paint tableLinePaint = new Paint();
        tableLinePaint.setStrokeWidth(0.5f);
        return tableLinePaint;
    }
}
