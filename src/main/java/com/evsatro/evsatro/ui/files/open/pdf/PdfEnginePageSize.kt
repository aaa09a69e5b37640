package com.evsatro.evsatro.ui.files.open.pdf

import android.util.Size
import com.evsatro.evsatro.tool.screenWidth

/**
 * Height stays 0 when there is no renderer or page 0 fails to open. For example, a 600×800 page on
 * a 1080 px screen gives 1440.
 */
fun PdfEngine.measurePageSize(): Size {
    var screenHeight = 0
    try {
        pdfRenderer?.openPage(0)?.apply {
            // height of the first page scaled to the screen width
            screenHeight = height * screenWidth / width
            close()
        }
    } catch (t: Throwable) {
        _errors.tryEmit(t)
    }
    return Size(screenWidth, screenHeight)
}
