/*
 * Sets up a screen with a back arrow in the action bar and hands the File from the intent extra
 * "pdfFile" to the PDFViewer view in its layout; pressing the arrow acts like the back key.
 */
package dorberix.verbtex.frontend;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.pdf.PDFViewer;

/**
 * Shows the PDF passed in the extra "pdfFile" (a File) when no other app can display it.
 */
public class PDFViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        PDFViewer pdfViewer = findViewById(R.id.pdfViewer);
        // A missing extra passes null on to setPdf, and an extra that holds some other
        // Serializable throws ClassCastException here.
        pdfViewer.setPdf((File) getIntent().getSerializableExtra("pdfFile"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
