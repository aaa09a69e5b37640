/*
 * Input to updateAlbum and updateAlbums: one album's backend record, its content with link
 * statuses, an optional shared link, and whether the album is the user's own.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database.data

import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkDto

data class AlbumMetaDto(val isMyOwn: Boolean, val album: AlbumDto, val content: List<AlbumMediaWithStatus>, val sharedLink: SharedLinkDto?)
