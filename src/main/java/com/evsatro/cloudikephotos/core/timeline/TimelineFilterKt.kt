/*
 * Turns a TimelineFilter into values matching PhotoAttrEntity fields, a media type name and an
 * uploaded flag, with null for each unset criterion.
 */
@file:JvmName("TimelineFilterKt")

package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity

/**
 * Returns the PhotoAttrEntity enum's name, for example PHOTOS gives "PHOTO" and VIDEOS gives
 * "VIDEO".
 */
fun TimelineFilter.toMediaTypeStr(): String? {
    return when (this.byMediaType) {
        TimelineFilter.ByMediaType.PHOTOS -> PhotoAttrEntity.MediaType.PHOTO.name
        TimelineFilter.ByMediaType.VIDEOS -> PhotoAttrEntity.MediaType.VIDEO.name
        TimelineFilter.ByMediaType.NOT_SET -> null
    }
}

/**
 * Three results: UPLOADED gives true, NOT_UPLOADED gives false, and NOT_SET gives null.
 */
fun TimelineFilter.toUploadedFlag(): Boolean? {
    return when (this.byUploadStatus) {
        TimelineFilter.ByUploadStatus.UPLOADED -> true
        TimelineFilter.ByUploadStatus.NOT_UPLOADED -> false
        TimelineFilter.ByUploadStatus.NOT_SET -> null
    }
}
