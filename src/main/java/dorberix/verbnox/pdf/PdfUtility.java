/*
 * Owns the Android PdfDocument being written, together with its current page and canvas. reset
 * must run first: it creates the document and starts page 1, and until then the document and
 * canvas are null. startNewPage draws the page number, closes the current page and opens the next
 * one. finishPage closes the current page without drawing a number. drawFrame and drawPageNumber
 * draw on whichever canvas is current, using the layout values in PdfState.
 */
package dorberix.verbnox.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

public class PdfUtility {
    private final PaintUtility paintUtility;

    private int currentPageNumber = 1;
    private PdfDocument.PageInfo currentPageInfo = null;
    private PdfDocument.Page currentPage = null;
    private Canvas canvas = null;
    public PdfDocument pdfDocument = null;

    public PdfUtility(PaintUtility paintUtility) {
        this.paintUtility = paintUtility;
    }

    public void drawFrame() {
        // Outlines the text block, and only when PdfState.showFrame is set.
        if (!PdfState.showFrame) return;

        Paint paint = paintUtility.getGenericPaint();

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(PdfState.pagePaddingLeft,
                PdfState.pagePaddingTop,
                PdfState.pagePaddingLeft + PdfState.textWidth,
                PdfState.pagePaddingTop + PdfState.textHeight,
                paint);
    }

    public void drawPageNumber() {
        Paint paint = paintUtility.getGenericPaint();

        // Centered below the text block; with the defaults, x = 120 + 370/2 = 305 and y = 103 +
        // 592 + 48 = 743.
        canvas.drawText(currentPageNumber + "",
                PdfState.pagePaddingLeft + (PdfState.textWidth / 2),
                PdfState.endOfTextPage() + 48,
                paint);
    }

    public void finishPage() {
        pdfDocument.finishPage(currentPage);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void reset() {
        currentPageNumber = 1;

        // Each reset replaces the document, so one held in pdfDocument before is no longer
        // referenced here.
        pdfDocument = new PdfDocument();

        // start new page
        currentPageInfo = new PdfDocument.PageInfo.Builder((int) PdfState.pageWidth, (int) PdfState.pageHeight, currentPageNumber).create();
        currentPage = pdfDocument.startPage(currentPageInfo);
        canvas = currentPage.getCanvas();
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void startNewPage() {
        // draw page number
        drawPageNumber();

        // finish page
        pdfDocument.finishPage(currentPage);

        // add new page
        currentPageNumber++;
        // The page size is read from PdfState again and cast to int, so a change there takes
        // effect from the next page on.
        currentPageInfo = new PdfDocument.PageInfo.Builder((int) PdfState.pageWidth, (int) PdfState.pageHeight, currentPageNumber).create();
        currentPage = pdfDocument.startPage(currentPageInfo);

        // use canvas of the new page
        setCanvas(currentPage.getCanvas());
    }

}
