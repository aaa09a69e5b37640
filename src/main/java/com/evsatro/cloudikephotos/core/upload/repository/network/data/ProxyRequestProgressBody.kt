/*
 * Streams a content Uri as an OkHttp request body for the resumable upload calls, starting at a
 * byte offset. writeTo skips offset bytes, then copies the rest in 200 KB chunks. After each read,
 * write and flush it checks the Rx emitter; if that emitter was disposed, it cancels every call on
 * the client dispatcher and throws UploadCancelledException. Read failures become
 * LoadFileException, and chunk sizes reach the ProgressObserver only until one full write has
 * completed.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.data

import android.content.Context
import android.net.Uri

import com.evsatro.cloudikephotos.core.upload.data.LoadFileException
import com.evsatro.cloudikephotos.core.upload.data.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem

import okio.BufferedSink

import java.io.IOException
import java.io.InputStream

import io.reactivex.CompletableEmitter

import okhttp3.Dispatcher
import okhttp3.MediaType
import okhttp3.RequestBody

class ProxyRequestProgressBody(
    private val itemUri: Uri,
    private val size: Long,
    private val offset: Long,
    private val contentType: MediaType?,
    private val context: Context,
    private val emitter: CompletableEmitter,
    private val uploaderItem: UploaderItem,
    private val progressObserver: ProgressObserver,
    private val httpClientDispatcher: Dispatcher
) : RequestBody() {
    companion object {
        private const val PROGRESS_SEGMENT_SIZE = 1024L * 200L // 200 KB
    }

    interface ProgressObserver {
        fun onSegmentUpload(bytesUploaded: Int)
    }

    private val buffer: ByteArray = ByteArray(PROGRESS_SEGMENT_SIZE.toInt())
    private var isObserverNotified: Boolean = false

    override fun contentLength(): Long {
        // Only the bytes after the offset are sent: size 5,000,000 with offset 1,000,000 gives a
        // length of 4,000,000.
        return size - offset
    }

    override fun contentType(): MediaType? {
        return contentType
    }

    override fun writeTo(sink: BufferedSink) {
        context.contentResolver.openInputStream(itemUri)?.use { input: InputStream ->
            //Skipping offset
            var bytesSkipped = 0L
            while (bytesSkipped < offset) {
                val skipAmount = offset - bytesSkipped
                // skip may move past fewer bytes than requested, so the loop repeats until offset
                // is reached.
                val skipReturn: Long = try {
                    input.skip(skipAmount)
                } catch (e: IOException) {
                    throw LoadFileException(e)
                }
                if (skipReturn > 0L) {
                    bytesSkipped += skipReturn
                } else {
                    // skip gave no progress: read one byte to tell a slow stream from end of stream.
                    val single: Int = try {
                        input.read()
                    } catch (e: IOException) {
                        throw LoadFileException(e)
                    }
                    if (single < 0) throw LoadFileException("Offset beyond end of stream for upload item $uploaderItem")
                    bytesSkipped += 1
                }
            }
            //Loading file
            while (true) {
                val bytesRead: Int = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    throw LoadFileException(e)
                }
                // read returns -1 at end of stream; a read can fill less than the 204,800-byte
                // buffer, so only bytesRead bytes are written and reported.
                if (bytesRead < 0) break
                if (emitter.isDisposed) {
                    // cancelAll stops every call queued or running on this dispatcher, not only
                    // this upload.
                    httpClientDispatcher.cancelAll()
                    throw UploadCancelledException()
                }
                sink.write(buffer, 0, bytesRead)
                if (emitter.isDisposed) {
                    httpClientDispatcher.cancelAll()
                    throw UploadCancelledException()
                }
                sink.flush()
                if (emitter.isDisposed) {
                    httpClientDispatcher.cancelAll()
                    throw UploadCancelledException()
                }
                if (!isObserverNotified)
                    progressObserver.onSegmentUpload(bytesRead)
            }
        } ?: throw LoadFileException("Error opening input stream for upload item $uploaderItem")
        // Set only after a write finishes without throwing, so if writeTo runs again on the same
        // body its bytes are not reported to the observer a second time.
        isObserverNotified = true
    }
}
