// Stands in for android.graphics.pdf.PdfDocument, which has no natives under Robolectric: each page's Canvas
// records what is drawn on it, and writeTo writes those pages as a real PDF through Apache PDFBox.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** One drawing call: kind is text, line, rect or bitmap; c holds its coordinates as passed to the Canvas. */
    public static class Op {
        public String kind, text;
        public float[] c;
        public float textSize, strokeWidth;
        public int color, width, height;
        public Paint.Style style;
        public Paint.Cap cap;
        public Typeface typeface;
        public int[] pixels;
    }

    /** The Canvas of a page: records the calls instead of drawing (super() still gets a real canvas handle). */
    public static class PageCanvas extends Canvas {
        /**
         * Only these four draw calls land in ops. Any other drawing, and transforms such as
         * translate or clipping, fall through to the base Canvas and never reach the written PDF,
         * unlike Android, whose page canvas puts all of it into the document.
         */
        public final List<Op> ops = new ArrayList<>();

        private Op add(String kind, Paint paint, float... c) {
            Op op = new Op();
            op.kind = kind;
            op.c = c;
            if (paint != null) {
                op.textSize = paint.getTextSize();
                op.strokeWidth = paint.getStrokeWidth();
                op.color = paint.getColor();
                op.style = paint.getStyle();
                op.cap = paint.getStrokeCap();
                op.typeface = paint.getTypeface();
            }
            ops.add(op);
            return op;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            add("text", paint, x, y).text = text;
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            add("line", paint, startX, startY, stopX, stopY);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            add("rect", paint, left, top, right, bottom);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            Rect s = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Op op = add("bitmap", paint, dst.left, dst.top, dst.right, dst.bottom);
            op.width = s.width();
            op.height = s.height();
            op.pixels = new int[op.width * op.height];
            bitmap.getPixels(op.pixels, 0, op.width, s.left, s.top, op.width, op.height);
        }
    }

    @RealObject
    private PdfDocument realDocument;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    /** The finished pages' canvases, in page order. */
    public final List<PageCanvas> canvases = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private boolean closed;

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Previous page not finished!");
        return currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new PageCanvas()), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != currentPage) throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        canvases.add((PageCanvas) page.getCanvas());
        currentPage = null;
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
        try (PDDocument doc = new PDDocument()) {
            PDFont[] fonts = {new PDType1Font(FontName.HELVETICA), new PDType1Font(FontName.HELVETICA_BOLD),
                    new PDType1Font(FontName.HELVETICA_OBLIQUE), new PDType1Font(FontName.HELVETICA_BOLD_OBLIQUE)};
            for (int i = 0; i < pages.size(); i++) {
                PdfDocument.PageInfo info = pages.get(i);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                doc.addPage(page);
                // Android's origin is the content rect's top left, y down; PDF's is the page's bottom left, y up.
                Rect r = info.getContentRect();
                float ox = r.left, oy = info.getPageHeight() - r.top;
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    for (Op op : canvases.get(i).ops) {
                        float[] c = op.c;
                        // The color's alpha is dropped, so every op is drawn opaque, unlike
                        // Android, which keeps paint transparency.
                        float red = (op.color >> 16 & 255) / 255f, green = (op.color >> 8 & 255) / 255f, blue = (op.color & 255) / 255f;
                        cs.setNonStrokingColor(red, green, blue);
                        cs.setStrokingColor(red, green, blue);
                        cs.setLineWidth(op.strokeWidth);
                        if (op.kind.equals("text")) {
                            // Every typeface becomes a Helvetica variant chosen only by its bold
                            // and italic bits, so its family is ignored, unlike Android, which
                            // draws with the typeface itself.
                            PDFont font = fonts[op.typeface == null ? 0 : op.typeface.getStyle() & 3];
                            cs.beginText();
                            cs.setFont(font, op.textSize);
                            // The text always starts at x because Paint's text alignment is not
                            // recorded, unlike Android, where centre or right alignment shifts it.
                            cs.newLineAtOffset(ox + c[0], oy - c[1]);
                            cs.showText(encodable(font, op.text));
                            cs.endText();
                        } else if (op.kind.equals("line")) {
                            cs.setLineCapStyle(op.cap == Paint.Cap.ROUND ? 1 : op.cap == Paint.Cap.SQUARE ? 2 : 0);
                            cs.moveTo(ox + c[0], oy - c[1]);
                            cs.lineTo(ox + c[2], oy - c[3]);
                            cs.stroke();
                        } else if (op.kind.equals("rect")) {
                            cs.addRect(ox + c[0], oy - c[3], c[2] - c[0], c[3] - c[1]);
                            if (op.style == Paint.Style.STROKE) cs.stroke();
                            else if (op.style == Paint.Style.FILL_AND_STROKE) cs.fillAndStroke();
                            else cs.fill();
                        } else {
                            BufferedImage image = new BufferedImage(op.width, op.height, BufferedImage.TYPE_INT_ARGB);
                            image.setRGB(0, 0, op.width, op.height, op.pixels, 0, op.width);
                            cs.drawImage(LosslessFactory.createFromImage(doc, image), ox + c[0], oy - c[3], c[2] - c[0], c[3] - c[1]);
                        }
                    }
                }
            }
            // PDFBox closes the stream it saves to; Android's writeTo leaves it open.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save(bytes);
            bytes.writeTo(out);
        }
    }

    /** The standard 14 fonts cover Latin-1 only: other characters become '?'. */
    private static String encodable(PDFont font, String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String s = new String(Character.toChars(cp));
            try {
                font.encode(s);
                b.append(s);
            } catch (IOException | IllegalArgumentException e) {
                b.append('?');
            }
        });
        return b.toString();
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        ReflectionHelpers.<CloseGuard>getField(realDocument, "mCloseGuard").close();
    }
}
