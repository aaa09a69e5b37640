/*
 * Opens a file read-only as a PdfRenderer and returns null after emitting any failure to _errors.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

fun PdfEngine.openPdfRenderer(file: File) = try {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).let { fd ->
        try {
            PdfRenderer(fd)
        } catch (t: Throwable) {
            // The descriptor is closed if the renderer can't be built, so it is not left open.
            runCatching { fd.close() }
            throw t
        }
    }
} catch (t: Throwable) { // the file can't be opened
    _errors.tryEmit(t)
    null
}
