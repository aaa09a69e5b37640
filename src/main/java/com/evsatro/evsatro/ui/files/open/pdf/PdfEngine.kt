package com.evsatro.evsatro.ui.files.open.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import ui.pdf.BitmapCache
import java.io.File
import java.util.concurrent.Executors

/**
 * Renders the pages of one PDF file for the viewer. PdfRenderer allows one open page at a time, so
 * every render runs on one thread; rendered pages are kept in mutex, the page cache.
 */
class PdfEngine(file: File, val scope: CoroutineScope) {

    internal val _errors = MutableSharedFlow<Throwable>(extraBufferCapacity = 1)

    /** Errors from opening the file or a page. */
    val errors: LiveData<Throwable> = _errors.asLiveData()

    /** Rendered pages by position. */
    val mutex = BitmapCache()

    val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    val pdfRenderer: PdfRenderer? = openPdfRenderer(file)

    /** Page size scaled to the screen width. */
    val pageSize by lazy { measurePageSize() }

    val pageCount: Int
        get() = pdfRenderer?.pageCount ?: 0

    /** Renders one page at the screen width on a white background. */
    fun PdfRenderer.renderPage(pageIndex: Int): Bitmap {
        val size = pageSize
        val page = openPage(pageIndex)
        try {
            val width = size.width
            val height = if (page.width > 0) page.height * width / page.width else size.height
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            return bitmap
        } finally {
            page.close()
        }
    }
}
