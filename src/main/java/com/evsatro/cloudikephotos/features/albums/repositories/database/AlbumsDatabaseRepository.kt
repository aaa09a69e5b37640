/*
 * Declares the storage contract for albums and their photo links, with paged album and content
 * streams in both coroutine Flow and RxJava Observable form. Writes take album ids, media ids with
 * a link status, raw backend media items, or album metadata wrapped in AlbumMetaDto. The bulk
 * updates are steered by an AlbumUpdateMode and an AlbumContentUpdateMode. Lookups come as plain
 * entity reads, a Single or a Flow, so each caller picks the threading model per call.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database

import androidx.paging.PagingData

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumsSummary
import com.evsatro.cloudikephotos.features.albums.data.AlbumsSummaryQuery
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaIdWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode

import io.reactivex.Observable
import io.reactivex.Single

import kotlinx.coroutines.flow.Flow

interface AlbumsDatabaseRepository {
    /**
     * Carries the same item type as createPagingAlbumsFlow, but as an RxJava Observable.
     */
    fun createPagingAlbumsObservable(): Observable<PagingData<AlbumItem>>
    fun createPagingSeasonsAlbumsFlow(seasonId: Int?): Flow<PagingData<AlbumItem>>
    fun createPagingAlbumsFlow(): Flow<PagingData<AlbumItem>>
    fun createPagingSharedAlbumsFlow(): Flow<PagingData<AlbumItem>>
    fun createPagingSharedWithMeAlbumsFlow(): Flow<PagingData<AlbumItem>>
    fun createPagingAlbumContentFlow(albumId: String): Flow<PagingData<PhotoItem>>
    fun createPagingAlbumContentObservable(albumId: String): Observable<PagingData<PhotoItem>>
    fun clearData()
    fun deleteAlbumsByIds(ids: List<String>)
    fun deleteNonExistingAlbums()
    fun markAlbumsAsNotExist(notExist: Boolean)
    /**
     * The element type is nullable, so collectors must handle emissions that carry no album.
     */
    fun createAlbumFlowById(id: String): Flow<AlbumItem?>
    fun addPhotosToAlbumById(id: String, mediaItems: List<AlbumMediaIdWithStatus>)
    fun deletePhotosFromAlbum(id: String, photosIds: List<String>)
    fun deleteAlbumNonExistingLinks(id: String)
    fun markAlbumLinksNonExist(id: String)
    /**
     * Takes raw backend MediaItemDto records instead of AlbumMediaIdWithStatus, so the caller
     * passes no link status here.
     */
    fun updateLinksFromBackend(id: String, linksData: List<MediaItemDto>)
    fun getAlbumsByIds(ids: List<String>): List<AlbumEntity>
    fun getAlbumById(id: String): AlbumEntity?
    fun getAlbumByIdSingle(id: String): Single<AlbumItem?>
    fun getAlbumKitById(id: String): AlbumKitDto?
    fun updateAlbums(
        metas: List<AlbumMetaDto>, updateMode: AlbumUpdateMode,
        contentUpdateMode: AlbumContentUpdateMode,
        isUpdatingAll: Boolean, logger: TargetLogger
    ): Single<List<AlbumItem>>

    /**
     * Takes one AlbumMetaDto where updateAlbums takes a list, and its Single yields one non-null
     * AlbumItem instead of a list.
     */
    fun updateAlbum(
        meta: AlbumMetaDto, updateMode: AlbumUpdateMode,
        contentUpdateMode: AlbumContentUpdateMode, isUpdatingAll: Boolean,
        logger: TargetLogger
    ): Single<AlbumItem>

    /**
     * Returns a plain value instead of a stream, so it runs on the caller's thread.
     */
    fun getAlbumSummary(query: AlbumsSummaryQuery): AlbumsSummary
}
