/*
 * Computes a checksum of a photo or video by id. calculate resolves the content URI through the
 * URI helper, and readContent opens it with the content resolver and times calcDigest. calcDigest
 * streams the bytes through a MessageDigest, and digestToChecksum prefixes the URL-safe Base64 of
 * the digest. The stream is closed by use once hashing ends or fails. Only the digest bytes reach
 * the returned string.
 */
package com.evsatro.cloudikecleaner.tool.checksum

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.evsatro.cloudikecleaner.data.types.MediaType
import com.evsatro.cloudikecleaner.tool.uri.UriHelperImpl
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.inject.Inject
import kotlin.time.TimedValue
import kotlin.time.measureTimedValue
import kotlinx.coroutines.yield

class ChecksumCalculatorImpl @Inject constructor(
    private val context: Context,
    private val uriHelper: UriHelperImpl,
) : ChecksumCalculator {

    /**
     * Throws NullPointerException when the resolver gives no stream instead of returning null. use
     * closes the stream even if block throws or is cancelled.
     */
    @Throws(FileNotFoundException::class)
    private suspend fun <T> readContent(
        uri: Uri,
        block: suspend (InputStream, String, Int) -> T,
        algorithm: String,
        bufferSize: Int,
    ): TimedValue<T> =
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            measureTimedValue {
                block(inputStream, algorithm, bufferSize)
            }
        } ?: throw NullPointerException("Can’t open input stream")

    internal suspend fun calcDigest(stream: InputStream, algorithm: String, bufferSize: Int): Pair<ByteArray, Long> {
        // An empty name is rejected here with its own message rather than being passed to
        // getInstance.
        if (algorithm.isEmpty()) throw NoSuchAlgorithmException("Algorithm: '$algorithm'")
        val digest = MessageDigest.getInstance(algorithm)
        val data = ByteArray(bufferSize)
        var bytesRead: Int
        var bytesAll = 0L
        // Yield before each read so a cancelled coroutine stops hashing
        while (yield().let {
                stream.read(data).also { bytesRead = it } >= 0
            }) {
            digest.update(data, 0, bytesRead)
            bytesAll += bytesRead
        }
        return digest.digest() to bytesAll
    }

    private fun digestToChecksum(byteArray: ByteArray, prefix: String): String =
        buildString {
            append(prefix)
            // Padding is kept because NO_PADDING isn't set, so a 32-byte digest gives 44
            // characters ending in one '='.
            append(Base64.encodeToString(byteArray, Base64.URL_SAFE or Base64.NO_WRAP)) // toUrlSafeBase64
        }

    @Throws(FileNotFoundException::class)
    override suspend fun calculate(
        id: Long,
        type: MediaType,
        algorithm: String,
        bufferSize: Int,
        prefix: String,
    ): String {
        val uri = when (type) {
            MediaType.PHOTO -> uriHelper.getPhotoUri(id)
            MediaType.VIDEO -> uriHelper.getVideoUri(id)
        }
        val result = readContent(uri, ::calcDigest, algorithm, bufferSize)
        val digest = result.value.first
        return digestToChecksum(digest, prefix)
    }
}
