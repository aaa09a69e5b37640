/*
 * Pairs a media id with its photo-to-album link status, as input to addPhotosToAlbumById.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database.data

import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity

data class AlbumMediaIdWithStatus(val mediaId: String, val status: PhotoToAlbumEntity.Status)
