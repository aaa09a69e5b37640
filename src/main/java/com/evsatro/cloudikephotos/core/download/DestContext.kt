/*
 * Download destination contract: lazily open a write stream, then finish writing (and optionally
 * pass to the media scanner) or close with error to discard output.
 */
package com.evsatro.cloudikephotos.core.download

import java.io.FileNotFoundException
import java.io.FileOutputStream

internal sealed class DestContext {
    @Throws(FileNotFoundException::class)
    abstract fun getStream(): FileOutputStream

    abstract fun passToScanner()
    abstract fun closeWithError(throwable: Throwable)
    abstract fun finishWriting()
    abstract fun closeStream()

    abstract val isStreamOpened: Boolean

    abstract val isPassToScan: Boolean
    abstract val isFamily: Boolean
}
