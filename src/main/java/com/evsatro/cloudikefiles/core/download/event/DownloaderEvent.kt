package com.evsatro.cloudikefiles.core.download.event

/**
 * Progress snapshot for one source path. A null error means none is attached.
 */
data class DownloaderEvent(
    val sourcePath: String,
    val progress: Float,
    val isDone: Boolean,
    val isCancelled: Boolean,
    val error: Throwable?,

    /** How many files are left to download */
    val filesLeft: Int
)
