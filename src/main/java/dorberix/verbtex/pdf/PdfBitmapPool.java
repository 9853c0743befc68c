package dorberix.verbtex.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the rendered bitmaps of the pages around the current one, so paging back and forth does
 * not render again. A PDF point is rendered as one density-independent pixel.
 */
public class PdfBitmapPool {

    /**
     * Pages kept on each side of the current page.
     */
    private static final int PAGES_AROUND = 1;

    private final PdfRenderer pdfRenderer;
    private final Bitmap.Config config;
    private final int densityDpi;
    private final Map<Integer, Bitmap> bitmaps = new HashMap<>();

    public PdfBitmapPool(PdfRenderer pdfRenderer, Bitmap.Config config, int densityDpi) {
        this.pdfRenderer = pdfRenderer;
        this.config = config;
        this.densityDpi = densityDpi;
    }

    public Map<Integer, Bitmap> getBitmaps() {
        return bitmaps;
    }

    public Bitmap getPage(int index) {
        Bitmap bitmap = bitmaps.get(index);
        if (bitmap == null) {
            bitmap = renderPage(index);
            bitmaps.put(index, bitmap);
        }
        return bitmap;
    }

    /**
     * Renders the missing pages around index and drops the ones further away. Dropped bitmaps are
     * not recycled, because a page view may still show one.
     */
    public void loadMore(int index) {
        Iterator<Integer> pages = bitmaps.keySet().iterator();
        while (pages.hasNext()) {
            if (Math.abs(pages.next() - index) > PAGES_AROUND) {
                pages.remove();
            }
        }

        int last = Math.min(index + PAGES_AROUND, pdfRenderer.getPageCount() - 1);
        for (int page = Math.max(index - PAGES_AROUND, 0); page <= last; page++) {
            getPage(page);
        }
    }

    /**
     * Only one page of a PdfRenderer may be open at a time, so the page is always closed.
     */
    private Bitmap renderPage(int index) {
        PdfRenderer.Page page = pdfRenderer.openPage(index);
        try {
            float scale = densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            Bitmap bitmap = Bitmap.createBitmap(Math.round(page.getWidth() * scale), Math.round(page.getHeight() * scale), config);
            // The renderer draws no background, so the page starts white.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }
}
