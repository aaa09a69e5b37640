/*
 * Contract for turning a stored photo or video, found by id, into a prefixed checksum string.
 */
package com.evsatro.cloudikecleaner.tool.checksum

import com.evsatro.cloudikecleaner.data.types.MediaType
import java.io.FileNotFoundException

interface ChecksumCalculator {
    @Throws(FileNotFoundException::class)
    suspend fun calculate(id: Long, type: MediaType, algorithm: String, bufferSize: Int, prefix: String): String
}
