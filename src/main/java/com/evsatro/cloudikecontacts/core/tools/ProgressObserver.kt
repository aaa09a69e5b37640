/*
 * Upload observer that adds each uploaded segment to a running total, starting from a given byte
 * count, and logs the fraction of fileSize reached.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.uploader.RequestProgressBody
import com.evsatro.cloudikelog.Logger

internal class ProgressObserver(private var totalBytesUploaded: Long,
    private val fileSize: Long,
    private val TAG: String,
) : RequestProgressBody.ProgressObserver {
    override fun onSegmentUpload(bytes: Int) {
        totalBytesUploaded += bytes
        val uploadProgress = totalBytesUploaded.toFloat() / fileSize
        Logger.main().v(TAG, "Upload progress: $uploadProgress")
    }
}
