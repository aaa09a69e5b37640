/*
 * Reads the content of local media items in parallel to compute a SHA-1 checksum and size and to
 * pull GPS coordinates from EXIF. readItemFiles starts one IO coroutine per item and blocks until
 * all finish. Each coroutine calls readItemFile, which opens the item's original content URI twice
 * through readContent: once for calcDigest and once for readLatLng. The outer Disposable is shared
 * with the digest loop, so disposing it stops hashing midway with a CancellationException. Results
 * write checksum and coordinates back onto the same LocalScanItem objects, which are returned in
 * input order.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.upload.data.NullStreamException
import com.evsatro.cloudikephotos.core.utils.CryptoUtil
import com.evsatro.cloudikephotos.core.utils.setRequireOriginal

import io.reactivex.disposables.Disposable

import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.TimedValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

class LocalContentReader(
    context: Context,
    private val outerDisposable: Disposable,
) {
    val contentResolver: ContentResolver = context.contentResolver

    /**
     * The stream is always closed by use, and the timing covers only the reader, not the opening
     * of the stream.
     */
    private fun <T> readContent(uri: Uri, reader: (InputStream) -> T): TimedValue<T> {
        val stream = contentResolver.openInputStream(uri) ?: throw NullStreamException()
        return stream.use { inputStream ->
            val startTime = System.nanoTime()
            val result = reader(inputStream)
            val duration = (System.nanoTime() - startTime).nanoseconds
            return@use TimedValue(result, duration)
        }
    }

    /**
     * Returns the digest bytes together with the number of bytes hashed. For example, a
     * 70,000-byte file with a 32,768-byte buffer is read as 32,768, then 32,768, then 4,464, then
     * -1, giving a size of 70,000.
     */
    private fun calcDigest(stream: InputStream): Pair<ByteArray, Long> {
        val digester = CryptoUtil.createMessageDigester("SHA1")
        val buffer = ByteArray(CHECKSUM_BUFFER_SIZE)
        var fileSize = 0L
        // Disposal is checked before each buffer read, so cancellation takes effect within one
        // chunk.
        while (!outerDisposable.isDisposed) {
            val read = stream.read(buffer)
            if (read < 0) {
                val digest = digester.digest()
                return Pair(digest, fileSize)
            }
            digester.update(buffer, 0, read)
            fileSize += read.toLong()
        }
        // Reached only when the disposable was disposed before end of stream.
        throw CancellationException("Cancelled checksum calculation")
    }

    private fun readLatLng(stream: InputStream): DoubleArray? {
        return ExifInterface(stream).latLong
    }

    private fun readItemFile(
        photo: LocalScanItem,
        mediaTypeContainer: LocalMediaTypeContainer,
    ): ItemFileReadResult {
        //** Read checksum
        val uri = ContentUris.withAppendedId(mediaTypeContainer.mediaUri, photo.localId)
            .setRequireOriginal(PhotoManager.context) //because we calculate the checksum on the original file
        // The stream is opened again for EXIF because this digest pass reads it to the end.
        val digestResult = readContent(uri) { calcDigest(it) }

        val checksum = CryptoUtil.digestToChecksum(digestResult.value.first)
        Logger.main().v(
            TAG, "Checksum calculated. Uri: '$uri'; path: '${photo.path}'; time: ${
                digestResult.duration.inWholeMilliseconds
            }; size: ${digestResult.value.second}; checksum: '$checksum'; on thread ${Thread.currentThread().name}"
        )

        //** Read lat long
        val latLongResult = readContent(uri) { readLatLng(it) }
        // When present, index 0 holds the latitude and index 1 the longitude.
        val latLng: DoubleArray? = latLongResult.value

        if (latLng != null) {
            Logger.main().v(
                TAG, "LatLong retrieved. Uri: '$uri'; path: '${photo.path}'; " +
                        "Latitude: ${latLng[0]} Longitude: ${latLng[1]}"
            )
        } else {
            Logger.main().v(
                TAG, "LatLong failed to retrieve. Uri: '$uri'; path: '${photo.path}'"
            )
        }

        // The item is changed in place, so the caller's list sees the new values.
        photo.checksum = checksum
        if (latLng != null) {
            photo.latitude = latLng[0]
            photo.longitude = latLng[1]
        }

        return ItemFileReadResult(
            updatedItem = photo,
            checksumCalcDuration = digestResult.duration,
            exifReadDuration = latLongResult.duration,
            fileSize = digestResult.value.second
        )
    }

    /**
     * runBlocking holds the calling thread until every item is done, so this must not be called on
     * the main thread.
     */
    fun readItemFiles(
        localFileItems: List<LocalScanItem>,
        mediaTypeContainer: LocalMediaTypeContainer,
    ): List<LocalScanItem> = runBlocking(Dispatchers.IO) {
        Logger.main().v(TAG, "Reading file content for photos: ${localFileItems.size}")
        val startTime = System.currentTimeMillis()
        val deferredList = localFileItems.map { photo ->
            async(Dispatchers.IO) {
                // Items whose content is not marked modified skip all reading and get a default
                // result.
                if (photo.isFileContentModified) {
                    try {
                        readItemFile(photo, mediaTypeContainer)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: InterruptedException) {
                        throw CancellationException(e.toString())
                    } catch (e: InterruptedIOException) {
                        throw CancellationException(e.toString())
                    } catch (e: Exception) {
                        Logger.main().e(TAG, "Exception caught during digest calculation. Continuing...", e)
                        // The failing item still appears in the output, paired with its error.
                        ItemFileReadResult.Companion.default(photo, e)
                    }
                } else ItemFileReadResult.Companion.default(photo)
            }
        }

        // awaitAll returns results in the same order as localFileItems.
        val successResults = deferredList.awaitAll()
        val details = Pair(first = 0, second = 0L)
        // Counts only results with a positive size and a non-zero checksum time, summing their
        // files and bytes. For example, sizes 100 and 0 with non-zero times give first = 1 and
        // second = 100.
        val resultDetails = successResults.fold(details) { acc, item ->
            if (item.fileSize > 0L && item.checksumCalcDuration != Duration.ZERO) {
                acc.copy(
                    first = acc.first + 1,
                    second = acc.second + item.fileSize
                )
            } else acc
        }
        val totalTime = System.currentTimeMillis() - startTime
        Logger.main().v(
            TAG, "Total files read: ${resultDetails.first}; " +
                    "total time: $totalTime; total size: ${resultDetails.second}; " +
                    "sum thread time ${
                        successResults.filter {
                            it.fileSize > 0L && it.checksumCalcDuration != Duration.ZERO
                        }.sumOf {
                            it.checksumCalcDuration.inWholeMilliseconds + it.exifReadDuration.inWholeMilliseconds
                        }
                    }; on thread ${Thread.currentThread().name}"
        )
        // The returned list has one entry per input item, including skipped and failed ones.
        successResults.map { it.updatedItem }
    }

    private companion object {
        const val TAG = "PhLocalReader"
        /**
         * Size of each read from the stream while hashing.
         */
        const val CHECKSUM_BUFFER_SIZE = 32 * 1024 // 32K
    }
}
