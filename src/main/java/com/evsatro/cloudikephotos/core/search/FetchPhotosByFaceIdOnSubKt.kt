@file:JvmName("FetchPhotosByFaceIdOnSubKt")

package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import java.util.Locale

/**
 * Items built here are always the user's own, DONE, and have no local path or uri. Locale.ROOT makes
 * "IMAGE" or "Video" match on any device locale. Any other media type becomes PHOTO. Each href is
 * null when links or that link is absent.
 */
fun MediaItemDto.toPhotoItem(position: Long): PhotoItem {
    return PhotoItem(
        id = position,
        isMyOwn = true,
        backendId = id,
        userId = userId,
        createdAt = createdOriginal,
        updatedAt = updatedAt,
        description = description,
        mediaType = when (mediaType.lowercase(Locale.ROOT)) {
            "image" -> PhotoItem.MediaType.PHOTO
            "video" -> PhotoItem.MediaType.VIDEO
            else -> PhotoItem.MediaType.PHOTO
        },
        width = width,
        height = height,
        selfUrl = links?.self?.href,
        previewUrl = links?.imagePreview?.href,
        thumbSmallUrl = links?.imageSmall?.href,
        thumbMiddleUrl = links?.imageMiddle?.href,
        contentUrl = links?.content?.href,
        size = dataSize,
        checkSum = checksum,
        localPath = null,
        localUri = null,
        uploadStatus = PhotoItem.UploadStatus.DONE
    )
}
