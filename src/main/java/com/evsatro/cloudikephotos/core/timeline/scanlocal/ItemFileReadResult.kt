/*
 * Carries the outcome of reading one item's file: the updated item, checksum and EXIF timings,
 * file size and an optional error.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import kotlin.time.Duration

data class ItemFileReadResult(
    val updatedItem: LocalScanItem,
    val checksumCalcDuration: Duration,
    val exifReadDuration: Duration,
    val fileSize: Long,
    val error: Throwable? = null
) {
    companion object {
        /**
         * Builds a result with zero timings and size, optionally with an error.
         */
        fun default(item: LocalScanItem, error: Throwable? = null) =
            ItemFileReadResult(item, Duration.ZERO, Duration.ZERO, 0, error)
    }
}
