/*
 * Inflates the PDF viewer layout into this ConstraintLayout and wires its buttons to a ViewPager2
 * that shows the pages. setPdf opens the given file read-only and hands the descriptor to a
 * PDFAdapter, which fills the pager. It also records the file in pdfFile, the one piece of state
 * the share button reads later. The zoom buttons act on the ZoomableImageView found under the
 * pager's first child. All three constructors go through init, so the listeners exist before
 * setPdf is ever called.
 */
package dorberix.verbtex.pdf;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.IOException;

import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class PDFViewer extends ConstraintLayout {

    private final static ILogger logger = LogManager.getLogger();

    /**
     * Null until setPdf runs; the share button does nothing while it is null.
     */
    private File pdfFile = null;

    public PDFViewer(Context context) {
        super(context);
        init(context);
    }

    public PDFViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PDFViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // inflate view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Given a root, inflate attaches the layout under this view and returns this view itself,
        // so the lookups below search the freshly attached layout.
        View view = inflater.inflate(R.layout.pdf_viewer, this);

        // set events to buttons
        ViewPager2 pdfViewPager = view.findViewById(R.id.pdfView);
        View btnPrev = view.findViewById(R.id.btnPrev);
        View btnNext = view.findViewById(R.id.btnNext);
        View btnZoomOut = view.findViewById(R.id.btnZoomOut);
        View btnZoomIn = view.findViewById(R.id.btnZoomIn);
        View btnShare = view.findViewById(R.id.btnPdfShare);
        // ViewPager2 clamps the target to the adapter's range, so Prev on the first page and Next
        // on the last page leave the page unchanged.
        btnPrev.setOnClickListener(l -> pdfViewPager.setCurrentItem(pdfViewPager.getCurrentItem() - 1));
        btnNext.setOnClickListener(l -> pdfViewPager.setCurrentItem(pdfViewPager.getCurrentItem() + 1));
        btnZoomOut.setOnClickListener(l -> {
            // Returns early until the pager has laid out a page image, because there is nothing
            // to zoom yet.
            if (pdfViewPager.getChildCount() == 0) {
                return;
            }
            // The search starts at the pager's first child and takes the first descendant with the
            // pageImgView id; it is null when no such view exists.
            ZoomableImageView image = pdfViewPager.getChildAt(0).findViewById(R.id.pageImgView);
            if (image == null) {
                return;
            }
            // Zoom out does not step down one level; it returns the image to the fitted, centred
            // matrix.
            image.reset();
        });
        btnZoomIn.setOnClickListener(l -> {
            if (pdfViewPager.getChildCount() == 0) {
                return;
            }
            ZoomableImageView image = pdfViewPager.getChildAt(0).findViewById(R.id.pageImgView);
            if (image == null) {
                return;
            }
            image.zoomIn();
        });
        btnShare.setOnClickListener(l -> {
            if (pdfFile == null) {
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");

            // getUriForFile needs a FileProvider declared with this exact authority whose paths
            // cover the file, otherwise it throws IllegalArgumentException.
            Uri pdfUri = FileProvider.getUriForFile(VerbTexApplication.getAppContext(), "dorberix.verbtexpro.provider", this.pdfFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // Putting the URI in ClipData as well as EXTRA_STREAM lets the grant flags below reach
            // the app picked from the chooser.
            shareIntent.setClipData(ClipData.newRawUri("", pdfUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.shareProject)));
        });
    }

    public void setPdf(File file) {
        ParcelFileDescriptor fileDescriptor = null;
        try {
            // The file is recorded before opening, so it stays shareable even if opening or the
            // adapter setup below fails.
            this.pdfFile = file;
            // setup viewpager
            ViewPager2 pdfViewPager = findViewById(R.id.pdfView);

            // init renderer
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // The read-only descriptor is handed to the adapter and is only closed here if that fails.
            pdfViewPager.setAdapter(new PDFAdapter(fileDescriptor, getContext()));
        } catch (Exception e) {
            // Failures are only logged; the pager keeps whatever adapter it had before.
            logger.error(e, "[initPdfViewer] Could not init PDF viewer.");
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
