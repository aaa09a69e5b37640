/*
 * Snapshot of download progress; the downloaded count is the size of whichever path or URI list it
 * holds.
 */
package com.evsatro.cloudikephotos.core.download

data class DownloadStatus(
    val totalPhotoCount: Int,
    val currentPhotoProgress: Float,
    val downloadedTargets: DownloadedTargets
) {
    fun getDownloadedPhotoCount() = when (downloadedTargets) {
        is DownloadedPaths -> downloadedTargets.pathList.size
        is DownloadedUris -> downloadedTargets.uriList.size
    }
}
