/*
 * Helpers that obtain a MessageDigest with optional fallback to MD5, turn digest bytes into a
 * prefixed Base64 checksum, check that prefix and build random strings.
 */
package com.evsatro.cloudikephotos.core.utils

import android.util.Base64
import com.evsatro.cloudikelog.Logger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.random.Random

object CryptoUtil {

    private const val TAG = "PhCryptoUtil"
    private const val DEFAULT_DIGEST_ALGORITHM = "MD5"

    fun createMessageDigester(algorithm: String?, fallback: Boolean = false): MessageDigest {
        return try {
            if (algorithm == null || algorithm.isEmpty()) {
                MessageDigest.getInstance(DEFAULT_DIGEST_ALGORITHM)
            } else {
                MessageDigest.getInstance(algorithm)
            }
        } catch (e: NoSuchAlgorithmException) {
            Logger.main().w(TAG, "No such algorithm: '$algorithm", e)
            // With fallback, an unknown algorithm becomes MD5. Without it, the original
            // NoSuchAlgorithmException goes back to the caller.
            if (fallback) {
                Logger.main().w(TAG, "Falling back to '$DEFAULT_DIGEST_ALGORITHM")
                try {
                    MessageDigest.getInstance(DEFAULT_DIGEST_ALGORITHM)
                } catch (f: NoSuchAlgorithmException) {
                    Logger.main().e(TAG, "Default algorithm not supported: $DEFAULT_DIGEST_ALGORITHM")
                    throw RuntimeException(f)
                }
            } else {
                throw e
            }
        }
    }

    fun digestToChecksum(digest: ByteArray): String {
        // URL_SAFE with NO_WRAP gives one line that uses - and _ in place of + and /. For example,
        // a 20-byte digest encodes to 28 characters after the prefix.
        return "sha1:" + Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    fun isChecksumValid(checksum: String?): Boolean {
        if (checksum == null) return false
        // Validity is only this prefix check, and the encoded part is not inspected.
        return checksum.startsWith("sha1:")
    }

    fun genRandomStringOfLength(r: Random, len: Int): String {
        val sb = StringBuilder(len)
        for (i in 0 until len) {
            // Each character is the low 16 bits of a random Int, so any UTF-16 code unit,
            // surrogates and control characters included, can appear.
            sb.append(r.nextInt().toChar())
        }
        return sb.toString()
    }

}
