package com.evsatro.cloudikephotos.core.utils

import java.io.IOException
import java.io.InputStream
import java.util.Random
import kotlin.math.min

/**
 * A negative limit means endless; otherwise at most limit bytes are produced before EOF.
 */
class RandomInputStream(private val limit: Long = -1) : InputStream() {

    private val generator = Random()
    private var remaining: Long = limit
    private var closed = false

    override fun available(): Int {
        // Capped to fit an Int, e.g. 5000000000 remaining reports 2147483647.
        return if (limit >= 0) min(Int.MAX_VALUE.toLong(), remaining).toInt() else Int.MAX_VALUE
    }

    /**
     * Only flags the stream; later read and skip calls throw IOException.
     */
    override fun close() {
        closed = true
    }

    @Throws(IOException::class)
    private fun checkOpen() {
        if (closed) {
            throw IOException("Input stream closed")
        }
    }

    /**
     * Reads a byte of data from this random source.
     *
     * @return the next byte of data, or `-1` if the input has been limited and has
     * reached EOF.
     */
    @Throws(IOException::class)
    override fun read(): Int {
        checkOpen()
        if (limit >= 0) {
            if (remaining <= 0) {
                return -1
            }
            remaining--
        }
        // The remainder lies in -255..255; negating gives 0..255, as read() must return.
        var b: Int = generator.nextInt() % 256
        if (b < 0) b = -b
        return b
    }

    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        checkOpen()
        var count: Long = n
        if (limit >= 0) {
            if (remaining <= 0) {
                return 0
            }
            // Never skips past the limit; skipped bytes are only counted, none generated.
            count = min(count, remaining)
            remaining -= count
        }
        return count
    }

    /**
     * Reads up to `len` bytes of data from this random source. If the input is
     * limited and fewer than `len` bytes remain, then only reads the remaining bytes.
     *
     * @param data
     * buffer to store the result.
     * @param off
     * the start position in `data`.
     * @param len
     * the number of bytes it allows to read.
     */
    @Throws(IOException::class)
    override fun read(data: ByteArray, off: Int, len: Int): Int {
        var length: Int = len
        checkOpen()
        if (limit < 0) {
            val bytes = ByteArray(length)
            generator.nextBytes(bytes)
            // data must hold off + len bytes or arraycopy throws.
            System.arraycopy(bytes, 0, data, off, length)
        } else {

            if (remaining <= 0) {
                return -1
            }
            // Clamped to what remains, e.g. len 100 with 30 remaining reads 30, then the next call
            // returns -1.
            length = min(length.toLong(), remaining).toInt()
            val bytes = ByteArray(length)
            generator.nextBytes(bytes)
            System.arraycopy(bytes, 0, data, off, length)
            remaining -= length.toLong()
        }
        return length
    }

    /**
     * Reads up to `data.size` bytes of data from this random source. If the input is
     * limited and fewer bytes remain, then only reads the remaining bytes.
     *
     * @param data
     * buffer to store the result.
     */
    @Throws(IOException::class)
    override fun read(data: ByteArray): Int {
        checkOpen()
        return read(data, 0, data.size)
    }
}
