/*
 * Writes a download to a local path through a temporary file next to it, then moves that file into
 * place. initFilePaths must run first, because checkFreeSpace dereferences the temp file it sets
 * with a non-null assertion and getStream opens that file. finishWriting renames the temp file
 * onto the destination path. If the rename fails, it copies the data over and deletes the temp
 * file. closeWithError closes the stream and deletes the temp file instead.
 */
package com.evsatro.cloudikefiles.core.download

import android.media.MediaScannerConnection
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikefiles.util.FileUtil
import com.evsatro.cloudikelog.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

internal class DestFileContext(
    val destFilePath: String, override val isPassToScan: Boolean
) : DestContext() {

    private companion object {
        private const val TAG = "FsDestFileCtx"

        const val TEMP_FILE_EXT = ".DNL"
    }

    private var stream: FileOutputStream? = null
    private var tempFile: File? = null

    /**
     * Tries the suffixes 0, 1, 2 and so on after the extension and returns the first path where no
     * file exists. For example, with a.bin.DNL0 already present it returns a.bin.DNL1. At
     * Int.MAX_VALUE it stops trying and returns that path even if the file exists.
     */
    private fun createTempLocalFilePath(destPath: String): String {
        var i = 0
        while (true) {
            val filePath = destPath + TEMP_FILE_EXT + i
            val file = File(filePath)
            if (file.exists() && i != Int.MAX_VALUE) {
                i++
            } else return filePath
        }
    }

    fun initFilePaths() {
        tempFile = File(createTempLocalFilePath(destFilePath))
    }

    override fun passToScanner() {
        if (isPassToScan) {
            MediaScannerConnection.scanFile(
                /* context  = */ FileManager.context,
                /* paths    = */ arrayOf(destFilePath),
                /* mimeTypes= */ null,
                /* callback = */ null,
            )
        }
    }

    override fun closeStream() {
        try {
            stream?.close()
        } catch (e: Exception) {
            // ignore
        }
        stream = null
    }

    override fun isStreamOpened(): Boolean = stream != null

    @Throws(NotEnoughSpaceException::class, FileNotFoundException::class)
    override fun checkFreeSpace(required: Long) {
        // The temp path only appends a suffix to destFilePath, so its parent is also the
        // destination's directory, and the check measures the volume the final file will land on.
        val parentFile = tempFile!!.parentFile
        if (parentFile != null) {
            val freeSpace = FileUtil.getFreeSpace(parentFile)
            Logger.main().v(TAG, "Free space $freeSpace; required: $required")
            if (freeSpace < required) {
                throw NotEnoughSpaceException("File $tempFile", required, freeSpace)
            }
        } else {
            Logger.main().e(TAG, "Can't get parent file of $tempFile")
            throw FileNotFoundException("Parent of '${tempFile!!.absolutePath}'")
        }
    }

    override fun finishWriting() {
        Logger.main().v(TAG, "Renaming temporary file to original name: '${tempFile?.absolutePath}' -> '$destFilePath'")
        val temp = tempFile ?: return
        val destFile = File(destFilePath)
        // If no temp file exists, nothing happens. When the rename fails, the copy overwrites any
        // existing destination file and the temp file is then removed.
        if (temp.exists() && !temp.renameTo(destFile)) {
            Logger.main().w(TAG, "Rename failed, copying '${temp.absolutePath}' -> '$destFilePath'")
            temp.copyTo(destFile, overwrite = true)
            temp.delete()
        }
    }

    override fun closeWithError(throwable: Throwable) {
        // Delete local temp
        closeStream()
        if (tempFile != null) {
            Logger.main().v(TAG, "Deleting temporary local file: ${tempFile!!.absolutePath}")
            tempFile!!.delete()
        } else {
            Logger.main().v(TAG, "Temp file not created, skipping deletion")
        }
        // With tempFile cleared, a later finishWriting returns early and a later closeWithError
        // skips the deletion.
        tempFile = null
    }

    @Throws(FileNotFoundException::class)
    override fun getStream(): FileOutputStream {
        // The first call creates or truncates the temp file. Later calls return the same stream
        // until closeStream sets it back to null.
        if (stream == null) {
            Logger.main().v(TAG, "Opening output stream for '${tempFile?.absolutePath}")
            stream = FileOutputStream(tempFile)
        }
        return stream!!
    }
}
