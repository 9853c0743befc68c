/*
 * Shows a page bitmap through an image matrix that can be fitted, zoomed and panned. When the view
 * gets its size, reset(Bitmap) computes and stores the scale and offset that fit and centre the
 * bitmap, and reset() later restores that fitted matrix from the stored values. scaleCount holds
 * the zoom level from 0 to 2. Double taps and zoomIn raise it, each step doubling the matrix about
 * a point, and drags pan the image only while the level is above 0. All changes go through the one
 * shared matrix, so zoom and pan build on each other until the next reset.
 */
package dorberix.verbtex.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class ZoomableImageView extends AppCompatImageView {

    private static final ILogger logger = LogManager.getLogger();

    private GestureDetector gestureDetector;
    /**
     * Zoom level: 0 is fitted, 1 and 2 are the doubled steps; held as a float but only ever set to
     * 0, 1 or 2.
     */
    private float scaleCount = 0f;
    private float origScaleX = 0f;
    private float origScaleY = 0f;
    private float origPivotX = 0f;
    private float origPivotY = 0f;
    private float origTranslationX = 0f;
    private float origTranslationY = 0f;
    /**
     * Shared by fit, zoom and pan; each step edits it in place and reapplies it.
     */
    private Matrix matrix = new Matrix();
    /**
     * Fit scale and centring offset from the last size change, reused by reset().
     */
    private float origScaleFactor = 0f;
    private float origTranslateX = 0f;
    private float origTranslateY = 0f;

    private float lastTouchX;
    private float lastTouchY;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();

                // Double taps cycle fit, two times fit, four times fit, then back to fit, with
                // each zoom step anchored at the tapped point.
                if (scaleCount == 0 || scaleCount == 1) {
                    zoomIn(x, y);
                } else {
                    reset();
                }

                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true from the listener consumes the event, so the view does not call
                // onTouchEvent a second time for it.
                return onTouchEvent(event);
            }
        });

        // MATRIX scale type makes the view draw with the image matrix set in code instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
    }

    private void reset(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        logger.info("Bitmap: " + bitmap.getWidth() + "/" + bitmap.getHeight());

        // resize image to fit the imageview
        this.origScaleFactor = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        int newWidth = (int) (bitmap.getWidth() * this.origScaleFactor);
        int newHeight = (int) (bitmap.getHeight() * this.origScaleFactor);

        // Translate the image to center it in the ImageView
        this.origTranslateX = (getWidth() - newWidth) / 2.0f;
        this.origTranslateY = (getHeight() - newHeight) / 2.0f;

        // Set up the matrix
        matrix.setScale(origScaleFactor, origScaleFactor);
        matrix.postTranslate(origTranslateX, origTranslateY);
        ZoomableImageView.this.setImageMatrix(matrix);

        scaleCount = 0;
    }

    /**
     * The scale is fit * 2 * level, so level 1 is double the fit and level 2 is four times.
     * Each step scales the current matrix by 2 about the given point, keeping any offset or pan.
     */
    private void zoomIn(float x, float y)
    {
        if (scaleCount == 0) {
            scaleCount = 1;
        }
        else if (scaleCount == 1) {
            scaleCount = 2;
        }
        else {
            return;
        }

        // double the current zoom, anchored at the requested point
        matrix.postScale(2f, 2f, x, y);

        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Resize the image to fit the ImageView
        Bitmap bitmap = getDrawable() == null ? null : ((BitmapDrawable) getDrawable()).getBitmap();
        reset(bitmap);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so a double tap is recognised even at level 0.
        gestureDetector.onTouchEvent(event);

        // At level 0 nothing is panned and the parent is not blocked, so the pager can still take
        // swipes.
        if (scaleCount == 0) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                if (scaleCount > 0f) {
                    // While zoomed, the parent is told not to intercept this gesture, so drags pan
                    // the image instead of turning the page.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Deltas are taken from the previous event, so each move adds only the distance
                // since the last one.
                float deltaX = x - lastTouchX;
                float deltaY = y - lastTouchY;

                matrix.postTranslate(deltaX, deltaY);
                setImageMatrix(matrix);

                lastTouchX = x;
                lastTouchY = y;
                break;
        }

        return true;
    }

    /**
     * Relies on the values stored by the last size change; before the first one they are still 0.
     */
    public void reset()
    {
        scaleCount = 0;

        // reset the image matrix to fit to the original bitmap
        matrix.setScale(origScaleFactor, origScaleFactor);

        // translate the image back to its original position
        matrix.postTranslate(origTranslateX, origTranslateY);

        // set the new matrix to the ImageView
        setImageMatrix(matrix);
    }

    public void zoomIn() {
        // Zooms about the view's centre, one level per call.
        zoomIn(getWidth() / 2f, getHeight() / 2f);
    }
}
