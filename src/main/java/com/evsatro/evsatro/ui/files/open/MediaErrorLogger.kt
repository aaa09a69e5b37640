/*
 * Logs errors from the media stream, and files keeps its last value.
 */
package com.evsatro.evsatro.ui.files.open

import com.evsatro.evsatro.tool.logError

internal object MediaErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        logError("FilesMediaVM", "Error reading data from server", throwable)
    }
}
