/*
 * Shows each page of a PDF as one RecyclerView row. The constructor opens a PdfRenderer and a
 * PdfBitmapPool over it at screen density. Each bound row takes its bitmap from the pool, then has
 * the pool load around that position. clear closes the shared renderer, so it comes last.
 */
package dorberix.verbtex.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import dorberix.verbtex.R

class PDFAdapter
/**
 * PdfRenderer throws IOException when the descriptor cannot be read as a PDF, so construction
 * fails here.
 */
@Throws(IOException::class)
constructor(
    pdfParcelDescriptor: ParcelFileDescriptor,
    context: Context
    ) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val pdfRenderer = PdfRenderer(pdfParcelDescriptor)

    private var bitmapPool: PdfBitmapPool? = PdfBitmapPool(
        pdfRenderer, Bitmap.Config.ARGB_8888, context.resources.displayMetrics.densityDpi
    )

    // Closes the renderer that getItemCount and the pool rely on, then drops the pool's cached
    // bitmaps.
    fun clear() {
        pdfRenderer.close()
        bitmapPool?.bitmaps?.clear()
    }

    override fun getItemCount(): Int {
        return pdfRenderer.pageCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns PDFPageViewHolder.
        onBindViewHolder(holder as PDFPageViewHolder, position)
    }

    fun onBindViewHolder(holder: PDFPageViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PDFPageViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.pdf_page_item, parent, false)
        return PDFPageViewHolder(view)
    }

    inner class PDFPageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(position: Int) {

            view.findViewById<ZoomableImageView>(R.id.pageImgView).setImageBitmap(bitmapPool!!.getPage(position))

            // Load any needed pages into the memory buffer if not existing
            bitmapPool!!.loadMore(position)
        }
    }
}
