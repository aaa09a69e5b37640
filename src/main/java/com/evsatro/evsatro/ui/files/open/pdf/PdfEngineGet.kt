/*
 * Launches a coroutine that fills a render target with one page bitmap. It takes the bitmap from
 * the engine's cache or renders it on the engine's dispatcher, then hands it to the target on the
 * main thread.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.graphics.Bitmap
import com.evsatro.evsatro.tool.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.pdf.PageRenderTarget

fun PdfEngine.get(pageIndex: Int, target: PageRenderTarget): Job = scope.launch {
    var bitmap: Bitmap? = null
    withContext(dispatcher) {
        val cache = mutex.bitmaps[pageIndex]
        if (cache == null) {
            // A short wait lets a fast scroll move past the page before any rendering starts,
            // which is why the binding is checked after it.
            delay(32)
            if (target.isPageBound(pageIndex)) {
                try {
                    bitmap = pdfRenderer!!.renderPage(pageIndex)
                } catch (t: Throwable) {
                    cancel()
                    logError("PdfEngine", "renderPDFPage error", t)
                }
            } else {
                // the page is no longer shown, so its rendering is dropped
                cancel()
            }
        } else {
            bitmap = cache
        }
    }
    // After either cancel the job is no longer active, so a failed or dropped render sets nothing.
    if (isActive && bitmap != null) {
        withContext(Dispatchers.Main) {
            target.setBitmap(pageIndex, bitmap)
        }
    }
}
