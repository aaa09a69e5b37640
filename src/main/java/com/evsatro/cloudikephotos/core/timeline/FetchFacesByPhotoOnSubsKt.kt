/*
 * Maps a backend face DTO to the app's FaceItem model; JvmName fixes the class name Java callers
 * see.
 */
@file:JvmName("FetchFacesByPhotoOnSubsKt")

package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.data.dto.FaceItem
import com.evsatro.cloudikephotos.core.rest.dto.FaceDto

/**
 * Copies faceId and keeps coordinates unchanged.
 */
fun FaceDto.toFaceItemEntity(): FaceItem {
    return FaceItem(
        faceId = faceId,
        coordinates = coordinates,
    )
}
