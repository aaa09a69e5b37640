/*
 * Digest helpers built on MessageDigest. createMessageDigester resolves an algorithm with fallback
 * to MD5, and digest, digestAsHex and digestAsLong all build on it. multiPartMd5 reads a file in 5
 * MB chunks, hashes the concatenated per-chunk MD5s and appends the chunk count.
 */
package com.evsatro.cloudikefiles.util

import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.LinkedList
import kotlin.math.min

object CryptoUtil {

    private const val TAG = "CryptoUtil"

    const val DEFAULT_DIGEST_ALGORITHM = "MD5"

    private const val SIZE_5MB = 5 * 1024 * 1024

    /**
     * Integer.toHexString sign-extends negative bytes, so the last two characters are kept: -128
     * gives "ffffff80", trimmed to "80". A byte of 5 gives "5", which is padded to "05".
     */
    private fun byte2Hex(bs: ByteArray): String {
        val myBuilder = StringBuilder(2 * bs.size)
        for (eachByte in bs) {
            var byteHexString = Integer.toHexString(eachByte.toInt())
            val length = byteHexString.length
            if (length == 1) {
                byteHexString = "0$byteHexString"
            }
            if (length > 2) {
                byteHexString = byteHexString.substring(length - 2, length)
            }
            myBuilder.append(byteHexString)
        }
        return myBuilder.toString()
    }

    /**
     * An empty name selects MD5, and an unknown name also falls back to MD5. A RuntimeException is
     * thrown only if MD5 itself is unavailable.
     */
    fun createMessageDigester(algorithm: String): MessageDigest {
        return try {
            if (TextUtils.isEmpty(algorithm))
                MessageDigest.getInstance(DEFAULT_DIGEST_ALGORITHM)
            else
                MessageDigest.getInstance(algorithm)
        } catch (e: NoSuchAlgorithmException) {
            Log.w(TAG, "No such algorithm: '$algorithm")
            Log.w(TAG, "Falling back to '$DEFAULT_DIGEST_ALGORITHM")
            try {
                MessageDigest.getInstance(DEFAULT_DIGEST_ALGORITHM)
            } catch (e1: NoSuchAlgorithmException) {
                Log.e(TAG, "Default algorithm not supported: $DEFAULT_DIGEST_ALGORITHM")
                throw RuntimeException(e1)
            }

        }

    }

    /**
     * Computes the digest of given data
     */
    fun digest(data: ByteArray,
               algorithm: String): ByteArray {
        val mdi = createMessageDigester(algorithm)
        mdi.update(data)
        return mdi.digest()
    }

    /**
     * Computes the digest of given data as string of hex digits
     */
    fun digestAsHex(data: String,
                    algorithm: String): String {
        return digest(data.toByteArray(), algorithm).joinToString("") {
            String.format("%02x", it)
        }
    }

    /**
     * Computes the digest of given data as 'long'; take 8 last bytes of
     * digest as long.
     */
    fun digestAsLong(data: ByteArray,
                     algorithm: String): Long {
        val digest = digest(data, algorithm)
        val fullBuffer = ByteBuffer.wrap(digest)
        // ByteBuffer reads big-endian by default, so for a 16-byte MD5 digest this reads bytes 8
        // to 15 as one long. The digest must be at least 8 bytes long.
        return fullBuffer.getLong(fullBuffer.limit() - 8)
    }

    /**
     * Computes the digest of given data as 'long'; take 8 last bytes of
     * digest as long.
     */
    @Suppress("unused")
    fun digestAsLong(data: String,
                     algorithm: String): Long {
        return digestAsLong(data.toByteArray(), algorithm)
    }

    /**
     * Returns null for a missing file or for any exception while reading. A 12 MB file is read as
     * chunks of 5, 5 and 2 MB, giving "<hex>-3". An empty file never enters the loop, so the
     * result is the hex of an MD5 over no input followed by "-0".
     */
    fun multiPartMd5(f: File): String? {
        return try {
            if (!f.exists()) return null

            val length = f.length()
            val stream = FileInputStream(f)
            val buffer = ByteArray(SIZE_5MB)

            var total = 0
            var bytesReaded = 0
            var toRead: Int = min(SIZE_5MB.toLong(), f.length()).toInt()
            val list = LinkedList<ByteArray>()
            var md = MessageDigest.getInstance("MD5")
            stream.use {
                // Each read asks for at most the bytes left in the file, capped at 5 MB. The loop
                // ends when nothing is left or the read returns no data.
                while (toRead > 0 && (stream.read(buffer, 0, toRead).also { bytesReaded = it }) > 0) {
                    md.update(buffer, 0, bytesReaded)
                    total += bytesReaded
                    toRead = min(SIZE_5MB.toLong(), length - total).toInt()
                    // digest() also resets md, so each list entry covers only the bytes read in
                    // this pass.
                    list.add(md.digest())
                }
            }

            md = MessageDigest.getInstance("MD5")
            for (digest in list) {
                md.update(digest, 0, digest.size)
            }
            val digest = md.digest()
            byte2Hex(digest) + "-" + list.size
        } catch (e: Exception) {
            null
        }
    }
}
