/*
 * Streams a file from a byte offset to its end as an OkHttp request body and reports upload
 * progress to an observer. writeTo skips the stream to the offset, then reads chunks of up to 500
 * KB into one reused buffer and writes and flushes each chunk to the sink. Read or skip errors are
 * rethrown as LoadFileException. Progress is reported only during the first complete writeTo call,
 * because a flag set at its end silences any later writes of the same body.
 */
package com.evsatro.cloudikecontacts.core.uploader

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal class RequestProgressBody(
    private val contentType: MediaType,
    private val file: File,
    private val offset: Long,
    private val progressObserver: ProgressObserver
) : RequestBody() {

    interface ProgressObserver {
        fun onSegmentUpload(byteCount: Int)
    }

    companion object {
        private const val PROGRESS_SEGMENT_SIZE = 500L * 1024 // 500 KB
    }

    /**
     * Stays false until a writeTo call reads the whole file, so a call that fails part way leaves
     * reporting on for the next call.
     */
    private var isObserverNotified = false

    private val buffer = ByteArray(PROGRESS_SEGMENT_SIZE.toInt())

    override fun contentLength(): Long {
        // A 2,000,000 byte file with offset 500,000 declares 1,500,000 bytes, which matches what
        // writeTo sends after the skip.
        return file.length() - offset
    }

    override fun contentType(): MediaType {
        return contentType
    }

    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use { stream ->
            // Skip file content up to the offset
            var skipped = 0L
            // skip may move fewer bytes than asked, so it is repeated until the whole offset has
            // been consumed.
            while (skipped < offset) {
                try {
                    skipped += stream.skip(offset - skipped)
                } catch (e: IOException) {
                    throw LoadFileException(e)
                }
            }
            var byteCount: Int
            while (true) {
                byteCount = try {
                    stream.read(buffer)
                } catch (e: IOException) {
                    throw LoadFileException(e)
                }

                if (byteCount < 0) break

                sink.write(buffer, 0, byteCount)
                // Flushing every chunk before reporting it means each count given to the observer
                // has already been handed to the sink.
                sink.flush()

                // Report progress only during the first write of the body
                if (!isObserverNotified) {
                    progressObserver.onSegmentUpload(byteCount)
                }
            }
        }
        isObserverNotified = true
    }
}
