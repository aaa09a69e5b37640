/*
 * Holds the timeline's upload-status and media-type criteria; NOT_SET in either means that
 * criterion is not applied.
 */
package com.evsatro.cloudikephotos.core.timeline

data class TimelineFilter(
    val byUploadStatus: ByUploadStatus,
    val byMediaType: ByMediaType
) {
    /**
     * True if at least one criterion is set, so the createDefault filter returns false.
     */
    fun isSet(): Boolean {
        return byUploadStatus != ByUploadStatus.NOT_SET || byMediaType != ByMediaType.NOT_SET
    }

    enum class ByUploadStatus {
        UPLOADED,
        NOT_UPLOADED,
        NOT_SET
    }

    enum class ByMediaType {
        PHOTOS,
        VIDEOS,
        NOT_SET
    }

    companion object {
        fun createDefault(): TimelineFilter {
            return TimelineFilter(ByUploadStatus.NOT_SET, ByMediaType.NOT_SET)
        }
    }
}
