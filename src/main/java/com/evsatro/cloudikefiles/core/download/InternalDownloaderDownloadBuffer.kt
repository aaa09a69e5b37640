/*
 * Each call allocates a new 51200-byte buffer, so callers never share one.
 */
package com.evsatro.cloudikefiles.core.download

internal object InternalDownloaderDownloadBuffer : () -> ByteArray {
    override fun invoke(): ByteArray {
        return ByteArray(51200)
    }
}
