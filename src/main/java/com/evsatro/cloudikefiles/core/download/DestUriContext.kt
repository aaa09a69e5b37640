/*
 * Writes a download into a Storage Access Framework document created under a tree directory uri.
 * initDocFiles creates the document under its final file name and stores it in docFile.
 * checkFreeSpace and getStream need docFile, and their checkNotNull calls throw without it. There
 * is no temp file, so finishWriting only closes the stream, while closeWithError deletes the
 * created document itself. Passing to the media scanner does nothing in this class.
 */
package com.evsatro.cloudikefiles.core.download

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.ErrnoException
import android.system.Os
import androidx.documentfile.provider.DocumentFile
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikelog.Logger
import java.io.FileNotFoundException
import java.io.FileOutputStream

internal data class DestUriContext(
    val destDirUri: Uri, override val isPassToScan: Boolean
) : DestContext() {

    private companion object {
        private const val TAG = "FsDestUriCtx"
    }

    var docFile: DocumentFile? = null
        private set

    private var stream: FileOutputStream? = null

    @Throws(FileNotFoundException::class)
    fun initDocFiles(fileName: String, mimeType: String) {
        val context = FileManager.context
        // Resolve the document uri of the destination directory within its tree
        val treeDocumentId = DocumentsContract.getTreeDocumentId(destDirUri)
        // If destDirUri already names a document inside the tree, that document's id is used.
        // Otherwise the tree's root id is used, so a plain tree uri resolves to the top directory
        // of the tree.
        val docUri = DocumentsContract.buildDocumentUriUsingTree(
            destDirUri,
            if (DocumentsContract.isDocumentUri(context, destDirUri)) DocumentsContract.getDocumentId(destDirUri)
            else treeDocumentId
        )
        var docUriTmp: Uri? = null
        // Any exception from createDocument is swallowed, so it ends up as the
        // FileNotFoundException below, just like a null result.
        try {
            docUriTmp = DocumentsContract.createDocument(context.contentResolver, docUri, mimeType, fileName)
        } catch (e: Exception) {
            // ignore
        }
        val docFile = docUriTmp?.let { DocumentFile.fromTreeUri(context, it) }
        if (docFile == null) {
            throw FileNotFoundException("Error creating temp doc file '$fileName', mime-type '$mimeType' under uri $docUri")
        }
        this.docFile = docFile
    }

    override fun passToScanner() {
        // Document uris are not passed to the media scanner
        if (isPassToScan) {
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
        val uri = docFile?.uri
        Logger.main().v(TAG, "Obtaining free space from doc file uri '$uri'")
        // Opens the document read-only only to stat its file system. Free bytes are f_bavail times
        // f_bsize, so 1000 available blocks of 4096 bytes give 4096000. A null descriptor, a null
        // stat result or an ErrnoException all yield 0.
        val freeSpace: Long = FileManager.context.contentResolver.openFileDescriptor(checkNotNull(uri), "r")?.use {
            try {
                val statFs = Os.fstatvfs(it.fileDescriptor)
                statFs?.let { stat ->
                    stat.f_bavail * stat.f_bsize
                } ?: 0L
            } catch (e: ErrnoException) {
                0L
            }
        } ?: 0L
        // Zero means the size could not be found, not that the volume is full. In that case the
        // check logs a warning and never throws, so the download goes ahead.
        if (freeSpace == 0L) {
            Logger.main().w(TAG, "Can't determine free space for uri '$uri'")
        } else {
            Logger.main().v(TAG, "Free space for '$uri': $freeSpace; required: $required")
            if (freeSpace < required) {
                throw NotEnoughSpaceException("Uri $uri", required, freeSpace)
            }
        }
    }

    /**
     * The data was already written into the final document, so closing the stream is all that
     * finishing needs.
     */
    override fun finishWriting() {
        closeStream()
    }

    override fun closeWithError(throwable: Throwable) {
        closeStream()
        // The document holds partial data under its final name, so deleting it is what removes a
        // failed download.
        docFile?.let { it ->
            Logger.main().v(TAG, "Deleting destination doc file: ${it.uri}")
            it.delete()
        } ?: run {
            Logger.main().v(TAG, "Doc file not created, skipping deletion")
        }
        docFile = null
    }

    @Throws(FileNotFoundException::class)
    override fun getStream(): FileOutputStream {
        if (stream == null) {
            val uri = docFile?.uri
            Logger.main().v(TAG, "Opening file descriptor and stream for doc file uri '$uri'")
            val pfd = FileManager.context.contentResolver.openFileDescriptor(checkNotNull(uri), "w")
            // AutoCloseOutputStream closes the file descriptor together with the stream, so
            // closeStream also releases pfd.
            stream = ParcelFileDescriptor.AutoCloseOutputStream(pfd)
        }
        return stream!!
    }
}
