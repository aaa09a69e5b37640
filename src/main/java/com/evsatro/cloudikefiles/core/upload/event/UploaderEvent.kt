/*
 * Immutable snapshot of an upload's destination, progress, done and cancelled flags, error and
 * files left.
 */
package com.evsatro.cloudikefiles.core.upload.event

data class UploaderEvent(
    val destPath: String,
    val progress: Float,
    val isDone: Boolean,
    val isCancelled: Boolean,
    val error: Throwable?,
    val filesLeft: Int,
)
