package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.net.Uri
import android.provider.MediaStore
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity

/**
 * The local media collections that are scanned: each with its MediaStore uri and the media type
 * stored in photo_attr.media_type for its items.
 */
enum class LocalMediaTypeContainer(val mediaUri: Uri, val mediaType: PhotoAttrEntity.MediaType) {
    PHOTO(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhotoAttrEntity.MediaType.PHOTO),
    VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PhotoAttrEntity.MediaType.VIDEO);

    companion object {
        // Null when the stored media type names no container.
        fun fromEntityMediaTypeStr(mediaType: String): LocalMediaTypeContainer? =
            entries.find { it.mediaType.name == mediaType }
    }
}
