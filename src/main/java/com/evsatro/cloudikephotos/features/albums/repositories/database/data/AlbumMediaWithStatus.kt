/*
 * Pairs a full backend media item with its link status; AlbumMetaDto holds a list of these as
 * album content.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database.data

import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto

data class AlbumMediaWithStatus(val mediaItem: MediaItemDto, val status: PhotoToAlbumEntity.Status)
