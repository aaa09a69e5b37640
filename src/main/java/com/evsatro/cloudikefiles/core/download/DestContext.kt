/*
 * Declares what every download destination must support: one output stream that is reused until
 * closed, a free-space check, two ways to end a download (keep the written data or throw it away),
 * and a handoff to the media scanner.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import java.io.FileNotFoundException
import java.io.FileOutputStream

internal sealed class DestContext {
    @Throws(FileNotFoundException::class)
    abstract fun getStream(): FileOutputStream
    abstract fun closeStream()
    abstract fun isStreamOpened(): Boolean
    @Throws(NotEnoughSpaceException::class, FileNotFoundException::class)
    abstract fun checkFreeSpace(required: Long)
    abstract fun finishWriting()
    abstract fun closeWithError(throwable: Throwable)
    abstract fun passToScanner()
    abstract val isPassToScan: Boolean
}
