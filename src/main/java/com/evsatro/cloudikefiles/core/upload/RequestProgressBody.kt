/*
 * Sends a slice of a byte array as an OkHttp request body and reports the slice's progress to an
 * observer. writeTo writes the slice in segments, flushing after each one. It notifies the
 * observer at the start, after each segment, and on success or failure. Notifications stop after
 * the first complete write, so any later writeTo call sends the bytes silently.
 */
package com.evsatro.cloudikefiles.core.upload

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class RequestProgressBody(
    private val contentType: MediaType?,
    private val content: ByteArray,
    private val offset: Int,
    private val byteCount: Int,
    private val progressObserver: ProgressObserver
) : RequestBody() {
    /**
     * This flag is set only after a complete write. A failed write leaves it false, so a repeated
     * write reports progress again.
     */
    private var isObserverNotified = false

    /**
     * The length is the slice size, not the array size, so bytes outside offset until offset +
     * byteCount are never sent.
     */
    override fun contentLength(): Long = byteCount.toLong()

    override fun contentType(): MediaType? = contentType

    override fun writeTo(sink: BufferedSink) {
        if (!isObserverNotified) progressObserver.onStartUploadChunk()

        try {
            var index = 0
            // Write in segments of at most 512000 bytes to report progress
            while (index < byteCount) {
                // For example, a byteCount of 1200000 gives segments of 512000, 512000 and 176000
                // bytes.
                val length = minOf(byteCount - index, 512000)
                sink.write(content, offset + index, length)
                sink.flush()
                if (!isObserverNotified) progressObserver.onSegmentUpload(length)
                index += length
            }

            if (!isObserverNotified) progressObserver.onChunkUploadedSuccessfully()
            isObserverNotified = true
        } catch (e: Exception) {
            // The exception is rethrown after the observer is notified, so the caller still sees
            // the failure.
            if (!isObserverNotified) progressObserver.onChunkUploadFailed()
            throw e
        }
    }

    interface ProgressObserver {
        fun onStartUploadChunk()
        fun onSegmentUpload(segmentSize: Int)
        fun onChunkUploadedSuccessfully()
        fun onChunkUploadFailed()
    }
}
