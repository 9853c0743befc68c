package dorberix.verbnox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class VerbnoxWrapper
{
    private static VerbnoxWrapper instance;
    /**
     * Static cache filled from math.txt on the first execute. If the file yields no entries, it is
     * re-read on every execute.
     */
    private static List<MathItem> mathItems = new ArrayList<>();

    private static final ILogger logger = LogManager.getLogger();

    /**
     * True only once the native library has loaded. Every public method checks it and otherwise
     * returns an empty list or does nothing.
     */
    public static boolean isLoaded = false;

    static {
        // Catches Throwable because a failed load throws an Error, not an Exception. The class
        // must still initialize so the flag can be checked.
        try {
            System.loadLibrary("Verbnox");
            isLoaded = true;
        }
        catch (Throwable cl) {
            logger.error(cl, "Could not load Verbnox library.");
        }
    }

    private PdfDocument pdfDocument = null;
    /**
     * Per-run page state. It is reset at the start of each execute and updated by the draw
     * callbacks.
     */
    private int currentPageNumber = 1;

    private PdfDocument.PageInfo currentPageInfo = null;
    private PdfDocument.Page currentPage = null;
    private Canvas canvas = null;

    /**
     * Builds a fresh paint on each call with the regular font; used for lines and page numbers.
     */
    private android.graphics.Paint getGenericPaint(final Context context) {
        Typeface typeface = ResourcesCompat.getFont(context, R.font.cmunrm);

        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setStrokeWidth(0.5f);
        paint.setTypeface(typeface);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        return paint;
    }

    private native void generate(final GeneratePdfData input, final List<MathItem> mathItems, final ICallbackState state, ICallbackGetWidth getWidth, ICallbackGetHeight getHeight);
    private native void draw(final ICallbackStartPage startPage, final ICallbackDrawText drawText, final ICallbackDrawLine drawLine, final ICallbackDrawImage drawImage);
    private native List<String> getSupportedEnvironments();
    private native List<String> getSupportedTexCommands();
    private native List<TexCommand> getTexCommands();
    private native List<VerbnoxMessage> getMessages();
    private native void reset();

    public static VerbnoxWrapper getInstance() {
        if (instance == null) {
            instance = new VerbnoxWrapper();
        }
        return instance;
    }

    private VerbnoxWrapper() {

    }

    /**
     * generate runs first with the measuring callbacks. draw then emits pages into a new
     * PdfDocument, which is written to pdfFile.
     */
    public void execute(final Context context, final GeneratePdfData input, final ICallbackState callbackState, final File rootDir, File pdfFile)
    {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return;
        }
        if (mathItems.size() == 0) {
            mathItems = readCommandsFromFile(context);
        }

        generate(input, mathItems, callbackState, new ICallbackGetWidth() {
            @Override
            public float execute(String text, Paint paint, int imageFlag) {
                // Measures with the same font and size used for drawing, so layout widths match
                // the output.
                if (imageFlag == 0) {
                    android.graphics.Paint actualPaint = mapPaint(context, paint);
                    return actualPaint.measureText(text);
                }
                else if (imageFlag == 1) {
                    return ImageUtility.getImageDimensions(rootDir, text).width;
                }
                return 0f;
            }
        }, new ICallbackGetHeight() {
            @Override
            public float execute(String text, Paint paint, int imageFlag) {
                // For text, the height is the font size, not the measured glyph bounds.
                if (imageFlag == 0) {
                    android.graphics.Paint actualPaint = mapPaint(context, paint);
                    return actualPaint.getTextSize();
                }
                else if (imageFlag == 1) {
                    return ImageUtility.getImageDimensions(rootDir, text).height;
                }
                return 0f;
            }
        });

        // Resets page state so a page from an earlier run is never finished into this document.
        pdfDocument = new PdfDocument();
        currentPageNumber = 1;
        currentPageInfo = null;
        currentPage = null;
        canvas = null;

        draw(new ICallbackStartPage() {
            @Override
            public void execute(float pageWidth, float pageHeight, float marginLeft, float contentWidth, float marginTop, float contentHeight) {
                // The first call has no page to finish; later calls close the previous page before
                // advancing the number.
                if (currentPage != null) {
                    pdfDocument.finishPage(currentPage);
                    currentPageNumber += 1;
                }
                currentPageInfo = new PdfDocument.PageInfo
                        .Builder((int) pageWidth, (int) pageHeight, currentPageNumber)
                        .create();
                currentPage = pdfDocument.startPage(currentPageInfo);
                canvas = currentPage.getCanvas();

                // Page number centered below the content area
                canvas.drawText("" + currentPageNumber, marginLeft + contentWidth/2, marginTop + contentHeight + 48, getGenericPaint(context));
            }
        }, new ICallbackDrawText() {
            @Override
            public void execute(String text, float x, float y, Paint paint) {
                android.graphics.Paint actualPaint = mapPaint(context, paint);
                // Valid only after draw has started a page; before that, canvas is null.
                canvas.drawText(text, x, y, actualPaint);
            }
        }, new ICallbackDrawLine() {
            @Override
            public void execute(float x1, float y1, float x2, float y2) {
                canvas.drawLine(x1, y1, x2, y2, getGenericPaint(context));
            }
        }, new ICallbackDrawImage() {
            @Override
            public int execute(String name, float x, float y, float width, float height) {
                Bitmap myBitmap = ImageUtility.getImage(rootDir, name);
                if (myBitmap != null) {
                    // RectF takes left, top, right, bottom, so the size becomes end coordinates:
                    // x=10, width=50 gives right=60.
                    RectF myRect = new RectF(x, y, x + width, y + height);
                    android.graphics.Paint p = new android.graphics.Paint();
                    // A null source rect scales the whole bitmap into myRect.
                    canvas.drawBitmap(myBitmap, null, myRect, p);
                    return 0;
                }
                else {
                    logger.warn("Image " + name + " could not be loaded. Please verify filename.");
                    return -1;
                }
            }
        });
        // Finishes the last open page; draw must have started at least one.
        pdfDocument.finishPage(currentPage);

        try {
            // Delete-then-create replaces any earlier PDF at this path.
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            pdfFile.createNewFile();
            pdfDocument.writeTo(new FileOutputStream(pdfFile));
        }
        catch (IOException e) {
            logger.warn("Could not write PDF.");
        }
        finally {
            // Runs even when writing failed, so the document is always closed.
            pdfDocument.close();
        }
    }

    /**
     * Looks up all six bundled fonts on every call, then picks one by typeface code. Text size is
     * copied unchanged.
     */
    private android.graphics.Paint mapPaint(final Context context, final Paint paint) {
        android.graphics.Paint jPaint = new android.graphics.Paint();
        Typeface tf = ResourcesCompat.getFont(context, R.font.cmunrm);
        Typeface tfBf = ResourcesCompat.getFont(context, R.font.cmunbx);
        Typeface tfIt = ResourcesCompat.getFont(context, R.font.cmunci);
        Typeface tfBfIt = ResourcesCompat.getFont(context, R.font.cmunbi);
        Typeface tfTt = ResourcesCompat.getFont(context, R.font.cmuntt);
        Typeface tfMath = ResourcesCompat.getFont(context, R.font.latinmodernmath);

        if (paint.typeface == 0) {
            jPaint.setTypeface(tf);
        }
        if (paint.typeface == 1) {
            jPaint.setTypeface(tfBf);
        }
        if (paint.typeface == 2) {
            jPaint.setTypeface(tfIt);
        }
        if (paint.typeface == 3) {
            jPaint.setTypeface(tfBfIt);
        }
        if (paint.typeface == 4) {
            jPaint.setTypeface(tfTt);
        }
        if (paint.typeface == 5) {
            jPaint.setTypeface(tfMath);
        }
        jPaint.setTextSize(paint.textSize);

        return jPaint;
    }

    /**
     * Each non-empty line needs exactly two space-separated fields. Lines starting with # are
     * skipped. A first field starting with - sets the type for the entries that follow: letter
     * gives 0, other gives 1. Any other line adds an item, so "a b" gives cmd "b", value "a", with
     * the current type.
     */
    private static List<MathItem> readCommandsFromFile(final Context context)
    {
        List<MathItem> mathItems = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(context.getAssets().open("math.txt"), StandardCharsets.UTF_8))) {
            String line;
            // The type. 0=letter, 1=other
            int type = 0;
            while ( (line = br.readLine()) != null) {
                if (line.length() > 0) {
                    String[] foundCommands = line.split(" ");
                    // A double space yields an empty extra field, so that line is ignored.
                    if (foundCommands.length == 2 && !foundCommands[0].startsWith("#")) {
                        if (foundCommands[0].startsWith("-")) {
                            if (foundCommands[1].equals("letter")) {
                                type = 0;
                            }
                            else if (foundCommands[1].equals("other")) {
                                type = 1;
                            }
                        }
                        else {
                            mathItems.add(new MathItem(foundCommands[1], foundCommands[0], type));
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // On a read error, the entries parsed so far are still returned.
            logger.error(e, "[readCommandsFromFile] Could not read file: " + e.getMessage() + ".");
        }

        return mathItems;
    }

    public List<String> getSupportedEnvs() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getSupportedEnvironments();
    }

    public List<String> getSupportedTexCmds() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getSupportedTexCommands();
    }

    public List<TexCommand> getTexCmds() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getTexCommands();
    }

    public List<VerbnoxMessage> getVerbnoxMessages() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getMessages();
    }

    public void resetAll() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return;
        }
        reset();
    }
}
