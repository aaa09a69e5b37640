/*
 * Defines the album calls the rest of the app makes against the backend. Each call takes a
 * TargetLogger for its network traffic and returns a lazy Single or Completable. Single albums are
 * addressed by the links the backend returned, not by ids.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network

import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto

import io.reactivex.Completable
import io.reactivex.Single

interface AlbumsNetworkRepository {
    fun getAlbums(logger: TargetLogger): Single<List<AlbumDto>>
    fun getAlbumsSeasonal(logger: TargetLogger): Single<List<AlbumDto>>
    fun getAlbumsSharedWithMe(logger: TargetLogger): Single<List<AlbumDto>>
    fun createAlbum(name: String, type: AlbumItem.AlbumType, logger: TargetLogger): Single<AlbumDto>
    fun getAlbumBySelfLink(
        albumSelfLink: String,
        coversCount: Int,
        logger: TargetLogger
    ): Single<AlbumDto>

    /**
     * Name and type are each nullable and are passed on into the edit body as given.
     */
    fun editAlbum(
        albumSelfLink: String,
        name: String?,
        type: AlbumItem.AlbumType?,
        logger: TargetLogger
    ): Single<AlbumDto>

    fun deleteAlbum(albumSelfLink: String, logger: TargetLogger): Completable
    fun getAlbumContent(
        albumPhotosLink: String,
        logger: TargetLogger
    ): Single<List<MediaItemDto>>

    /**
     * Both photo-moving methods take the album's operation link, not its self link, plus the self
     * links of the photos.
     */
    fun deletePhotosFromAlbum(
        albumOperationLink: String,
        photoLinks: List<String>,
        logger: TargetLogger
    ): Completable

    fun addPhotosToAlbum(
        albumOperationLink: String,
        photoLinks: List<String>,
        logger: TargetLogger
    ): Completable

    /**
     * Resolves each photo self link into its full media item.
     */
    fun getPhotosByLinks(
        photoLinks: List<String>,
        logger: TargetLogger
    ): Single<List<MediaItemDto>>
}
