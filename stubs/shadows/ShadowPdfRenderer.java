// Stands in for android.graphics.pdf.PdfRenderer and its Page, which have no natives under Robolectric: the
// ParcelFileDescriptor's PDF is opened with Apache PDFBox, and PDFBox renders its pages into the Bitmap.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Not closed here: the renderer owns input and closes it in close().
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = Loader.loadPDF(in.readAllBytes());
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the real openPage, which throws IllegalStateException while another page is open
        // or after close(), this opens pages without checks.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Registered on its own in robolectric.properties as shadows.ShadowPdfRenderer$ShadowPage. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /** Without a transform the page fills destClip (or the bitmap); the page is drawn over the bitmap's pixels. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // renderMode is ignored and nothing is checked, whereas the real render throws for an
            // invalid mode, bitmap config or clip.
            int w = destination.getWidth(), h = destination.getHeight();
            Rect c = destClip != null ? destClip : new Rect(0, 0, w, h);
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = page.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.clipRect(c.left, c.top, c.width(), c.height());
            if (transform != null) {
                float[] v = new float[9];
                transform.getValues(v);
                g.transform(new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]));
            } else {
                g.translate(c.left, c.top);
                g.scale(c.width() / box().getWidth(), c.height() / box().getHeight());
            }
            try {
                new PDFRenderer(renderer.document).renderPageToGraphics(index, g);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            g.dispose();
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            out.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D o = out.createGraphics();
            o.drawImage(page, 0, 0, null);
            o.dispose();
            out.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        /**
         * Empty, unlike the real close, which releases the page so another can open.
         */
        @Implementation
        protected void close() {
        }
    }
}
