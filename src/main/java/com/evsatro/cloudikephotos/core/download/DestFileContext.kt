/*
 * Downloads into a temporary sibling file and renames it to a unique final name. initFilePaths
 * must run first: it rejects names escaping the directory and picks a free temp path that
 * getStream opens lazily. finishWriting picks a non-colliding final name and renames to it, and
 * passToScanner then reports that path. closeWithError closes the stream and deletes the temp
 * file.
 */
package com.evsatro.cloudikephotos.core.download

import android.media.MediaScannerConnection
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

internal class DestFileContext(
    val destPath: String,
    override val isPassToScan: Boolean,
    override val isFamily: Boolean
) : DestContext() {

    private var stream: FileOutputStream? = null
    private var tempFile: File? = null
    /**
     * Holds the requested target after initFilePaths and is replaced by the unique renamed path in
     * finishWriting; reading it before initFilePaths throws.
     */
    private lateinit var destFilePath: String

    private val TAG = "PhDestFileCtx" + tagSuffix(isFamily)

    fun getDestFilePath() = destFilePath

    @Throws(FileNotFoundException::class)
    override fun getStream(): FileOutputStream {
        if (stream == null) {
            Logger.main().v(TAG, "Opening output stream for '${tempFile?.absolutePath}")
            stream = FileOutputStream(tempFile)
        }
        return stream!!
    }

    override val isStreamOpened: Boolean
        get() = stream != null

    /**
     * Call after finishWriting so the scanner gets the renamed path, not the requested one.
     */
    override fun passToScanner() {
        if (isPassToScan) MediaScannerConnection.scanFile(
            PhotoManager.context, arrayOf(getDestFilePath()), null, null
        )
    }

    override fun finishWriting() {
        val file = uniqueTargetLocalFile(getDestFilePath())
        destFilePath = file.absolutePath
        Logger.main().v(
            TAG, "Renaming temporary file to unique original name: " +
                    "'${tempFile?.absolutePath}' -> '${file.absolutePath}'"
        )
        tempFile?.renameTo(file)
    }

    private fun uniqueTargetLocalFile(fileName: String): File {
        val file = File(fileName)
        if (!file.exists()) return file
        var number = 1
        while (true) {
            // For '/d/img.jpg' this tries '/d/img (1).jpg', then '/d/img (2).jpg', and so on;
            // without an extension it tries '/d/img (1)'.
            val fileI = File(file.parent, "${file.nameWithoutExtension} ($number)" + if (file.extension.isEmpty()) "" else ".${file.extension}")
            if (!fileI.exists()) return fileI
            if (number == Int.MAX_VALUE) throw IllegalStateException("Can't create unique output file name for '$fileName'")
            number++
        }
    }

    override fun closeWithError(throwable: Throwable) {
        closeStream()
        if (tempFile != null) {
            Logger.main().v(TAG, "Deleting temporary local file: ${tempFile!!.absolutePath}")
            tempFile!!.delete()
        } else Logger.main().v(TAG, "Temp file not created, skipping deletion")
        tempFile = null
    }

    /**
     * Close errors are discarded so stream always resets to null; a later getStream opens a new,
     * truncating stream.
     */
    override fun closeStream() {
        try {
            stream?.close()
        } catch (e: Exception) {
        }
        stream = null
    }

    fun initFilePaths(fileName: String) {
        // Trailing separators are trimmed and exactly one is added, so '/d/' and '/d' both give
        // '/d/'.
        val baseDirPath = destPath.trimEnd(File.separatorChar) + File.separatorChar
        val filePath = baseDirPath + fileName
        // A name like '../x.jpg' resolves outside the directory and is rejected before anything is
        // stored.
        if (!isInsideDir(File(baseDirPath), File(filePath))) {
            throw SaveFileException("File name '$fileName' resolves outside of '$destPath'")
        }
        destFilePath = filePath
        tempFile = File(createTempLocalFilePath(getDestFilePath()))
    }

    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath.let {
            // Appending the separator keeps '/d/photos2/x' from matching base '/d/photos'.
            if (it.endsWith(File.separatorChar)) it else it + File.separatorChar
        }
        return target.canonicalPath.startsWith(basePath)
    }

    private fun createTempLocalFilePath(destFilePath: String): String {
        var number = 0
        while (true) {
            // For '/d/img.jpg' the first candidate is '/d/img.jpg.DNL0', then '.DNL1', until one
            // does not exist.
            val destFilePathI = "$destFilePath$TEMP_FILE_EXT$number"
            if (!File(destFilePathI).exists() || number == Int.MAX_VALUE) return destFilePathI
            number++
        }
    }

    private companion object {
        @Deprecated("think about doing something else")
        const val TEMP_FILE_EXT = ".DNL"
    }
}
