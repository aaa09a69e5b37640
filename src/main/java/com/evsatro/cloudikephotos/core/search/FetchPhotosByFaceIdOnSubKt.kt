@file:JvmName("FetchPhotosByFaceIdOnSubKt")

package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import java.util.Locale

/**
 * Items built here are always published, DONE, and have no origin or cluster id. Locale.ROOT makes
 * "IMAGE" or "Video" match on any device locale. Any other media type becomes PHOTO. Each href is
 * null when links or that link is absent.
 */
fun MediaItemDto.toPhotoItem(position: Long): PhotoItem {
    return PhotoItem(
        id = id,
        isPublished = true,
        position = position,
        userId = userId,
        createdOriginal = createdOriginal,
        updatedAt = updatedAt,
        description = description,
        mediaType = when (mediaType.lowercase(Locale.ROOT)) {
            "image" -> PhotoItem.MediaType.PHOTO
            "video" -> PhotoItem.MediaType.VIDEO
            else -> PhotoItem.MediaType.PHOTO
        },
        width = width,
        height = height,
        imageSelfHref = links?.self?.href,
        imagePreviewHref = links?.imagePreview?.href,
        imageSmallHref = links?.imageSmall?.href,
        imageMiddleHref = links?.imageMiddle?.href,
        imageFullHref = links?.content?.href,
        dataSize = dataSize,
        checksum = checksum,
        originPhotoId = null,
        clusterPhotoId = null,
        uploadStatus = PhotoItem.UploadStatus.DONE
    )
}
