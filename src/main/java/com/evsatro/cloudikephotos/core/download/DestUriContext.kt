/*
 * Writes a download straight into a new document under a Storage Access Framework tree or document
 * URI, with no temporary copy. initDocFiles must run first: it creates the document and stores its
 * DocumentFile, whose URI getStream opens lazily in write mode. finishWriting only closes the
 * stream, and closeWithError deletes the partly written document. No media scan is requested.
 */
package com.evsatro.cloudikephotos.core.download

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * As a data class, equality and copy cover only destUri and the two flags, not the stream or the
 * document.
 */
internal data class DestUriContext(
    val destUri: Uri,
    override val isPassToScan: Boolean,
    override val isFamily: Boolean
) : DestContext() {

    private var stream: FileOutputStream? = null
    var docFile: DocumentFile? = null
        private set

    private val TAG: String = "PhDestUriCtx" + tagSuffix(isFamily)

    @Throws(FileNotFoundException::class)
    override fun getStream(): FileOutputStream {
        if (stream == null) {
            val uri = docFile?.uri
            Logger.main().v(TAG, "Opening file descriptor and stream for doc file uri '${uri}'")
            // checkNotNull throws IllegalStateException if initDocFiles has not created the
            // document; closing the auto-close stream also closes the descriptor.
            val pfd = PhotoManager.context.contentResolver.openFileDescriptor(checkNotNull(uri), "w")
            stream = ParcelFileDescriptor.AutoCloseOutputStream(pfd)
        }
        return stream!!
    }

    override val isStreamOpened: Boolean
        get() = stream != null

    override fun passToScanner() {
        // Document URIs are not passed to the media scanner
    }

    override fun finishWriting() {
        closeStream()
    }

    /**
     * Close errors are discarded so stream is always reset to null.
     */
    override fun closeStream() {
        try {
            stream?.close()
        } catch (e: Exception) {
        }
        stream = null
    }

    override fun closeWithError(throwable: Throwable) {
        closeStream()
        if (docFile == null) Logger.main().v(TAG, "Doc file not created, skipping deletion")
        else {
            Logger.main().v(TAG, "Deleting destination doc file: ${docFile!!.uri}")
            docFile!!.delete()
        }
        docFile = null
    }

    @Throws(SaveFileException::class)
    fun initDocFiles(fileName: String, mimeType: String) {
        val uTree = PhotoManager.context
        val uTreeRootUri = destUri
        val treeDocumentId = DocumentsContract.getTreeDocumentId(uTreeRootUri)
        // A URI pointing at a specific document inside a tree creates into that document; a bare
        // tree URI creates into the tree's root document.
        val buRootUri = if (DocumentsContract.isDocumentUri(uTree, uTreeRootUri)) {
            DocumentsContract.buildDocumentUriUsingTree(uTreeRootUri, DocumentsContract.getDocumentId(uTreeRootUri))
        } else {
            DocumentsContract.buildDocumentUriUsingTree(
                uTreeRootUri, treeDocumentId
            )
        }
        val file = File(fileName)
        val fileSimpleName = file.nameWithoutExtension
        // A blank mime type with 'img.jpg' resolves to 'image/jpeg'; an unknown extension keeps
        // the blank value.
        val resolvedMimeType = if (mimeType.isBlank()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: mimeType
        } else mimeType
        var dUri: Uri? = null
        try {
            // Any exception here leaves dUri null, which is reported below as SaveFileException.
            dUri = DocumentsContract.createDocument(
                uTree.contentResolver, buRootUri, resolvedMimeType, fileSimpleName
            )
        } catch (e: Exception) {
        }
        val doc = dUri?.let { DocumentFile.fromSingleUri(uTree, it) }
        if (doc == null) {
            throw SaveFileException("Error creating temp doc file '$fileSimpleName', " +
                        "mime-type '$resolvedMimeType' under uri $buRootUri")
        } else docFile = doc
    }
}
