/*
 * Pairs a photo-to-album entity with a photo-and-attribute record that may be null.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity

data class PhotoToAlbumDto(
    val photoToAlbum: PhotoToAlbumEntity,
    val photoWithAttribute: PhotoWithAttributeDto?,
)
