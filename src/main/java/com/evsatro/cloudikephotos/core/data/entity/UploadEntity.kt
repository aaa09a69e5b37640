/*
 * Room row that tracks one upload of a photo: its worker, retry schedule and progress.
 */
package com.evsatro.cloudikephotos.core.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UploadEntity(
    @PrimaryKey(autoGenerate = true)
    var autoId: Long,

    var photoId: Long = 0,
    var workerId: String = "",
    var operationId: String? = null,
    var proxyUploadId: String? = null,
    var isForced: Boolean = false,
    var retryCount: Int = 0,
    var nextRetryAt: Long = 0,
    var progress: Float = 0f
)
