package dorberix.verbtex.frontend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Shows one PDF page as a bitmap, with pinch zoom and one-finger panning applied through a single
 * matrix.
 */
public class CustomPDFView extends View {

    private PdfRenderer.Page currentPage;
    private Bitmap bitmap;
    private float scaleFactor = 1.0f;
    private ScaleGestureDetector scaleGestureDetector;
    private Matrix matrix;
    private float lastTouchX, lastTouchY;
    private int touchMode;
    private PdfRenderer pdfRenderer;
    private int pageIndex = 0;

    public CustomPDFView(Context context) {
        super(context);
        init(context);
    }

    public CustomPDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPDFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
    }

    /**
     * The open page is closed before the renderer that owns it. Closing again does nothing.
     */
    public void closeRenderer()
    {

        if (currentPage != null)
            currentPage.close();
        currentPage = null;

        if (pdfRenderer != null)
            pdfRenderer.close();
        pdfRenderer = null;
    }

    /**
     * Renders one bitmap pixel per PDF point. A 612 x 792 point page gives a 612 x 792 ARGB_8888
     * bitmap of 612*792*4 = 1,938,816 bytes.
     */
    public void displayPage(int pageIndex)
    {
        // An index at or past the page count is ignored, and the current page stays shown.
        if (pdfRenderer.getPageCount() <= pageIndex) {
            return;
        }

        // Close the current page before opening another one.
        if (currentPage != null) {
            currentPage.close();
        }

        // Use `openPage` to open a specific page in PDF.
        currentPage = pdfRenderer.openPage(pageIndex);

        // Big bitmap based on page dimension.
        bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);

        // Draw background color.
        Canvas canvas = new Canvas(bitmap);
        // Rendering draws over existing pixels, so this fill shows through transparent areas of
        // the page.
        canvas.drawColor(Color.GREEN);

        // Sets render mode to render for view.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.save();
            canvas.concat(matrix);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, so move handling also runs during a pinch.
        scaleGestureDetector.onTouchEvent(event);

        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = touchX;
                lastTouchY = touchY;
                touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (bitmap == null) {
                    break;
                }
                float deltaX = touchX - lastTouchX;
                float deltaY = touchY - lastTouchY;

                Matrix matrixCopy = new Matrix(matrix);
                matrixCopy.postTranslate(deltaX, deltaY);

                RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrixCopy.mapRect(bounds);

                // scaleFactor is always positive, so the sign comes from the mapped edge alone.
                // Each axis is checked separately, so a blocked x move does not block y. With left
                // at 5 and dx -10 on a page narrower than the view, left would be -5 and x is not
                // moved.
                if (bounds.left * scaleFactor >= 0 || bounds.right >= getWidth()) {
                    matrix.postTranslate(deltaX, 0);
                }
                if (bounds.top * scaleFactor >= 0 || bounds.bottom >= getHeight()) {
                    matrix.postTranslate(0, deltaY);
                }

                invalidate();
                lastTouchX = touchX;
                lastTouchY = touchY;
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Clamped to 0.1..10. For example, 8 * 1.5 = 12 becomes 10.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10.0f));
            // setScale replaces the whole matrix, so any pan offset is dropped and zoom is taken
            // about the top-left corner.
            matrix.setScale(scaleFactor, scaleFactor);
            invalidate();
            return true;
        }
    }

    public void openRenderer(Context context, File file) throws IOException {

        // PdfRenderer takes ownership of this descriptor and closes it when the renderer is
        // closed.
        ParcelFileDescriptor parcelFileDescriptor =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        // This is the PdfRenderer we use to render the PDF.
        PdfRenderer renderer;
        try {
            renderer = new PdfRenderer(parcelFileDescriptor);
        } catch (IOException | RuntimeException e) {
            parcelFileDescriptor.close();
            throw e;
        }
        closeRenderer();
        pdfRenderer = renderer;
    }
}
