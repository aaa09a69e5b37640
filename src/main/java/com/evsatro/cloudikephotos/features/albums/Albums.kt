/*
 * Declares the album feature's API. It offers paged streams of albums and album contents, in
 * coroutine Flow and RxJava Observable forms, plus single-album lookups and a summary. Fetch,
 * create, edit, delete and photo calls each return an operation object. cancelOperation takes an
 * operation id as a plain string.
 */
package com.evsatro.cloudikephotos.features.albums

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumsSummary
import com.evsatro.cloudikephotos.features.albums.data.AlbumsSummaryQuery
import com.evsatro.cloudikephotos.features.albums.operations.OperationAddPhotos
import com.evsatro.cloudikephotos.features.albums.operations.OperationCreateAlbum
import com.evsatro.cloudikephotos.features.albums.operations.OperationDeleteAlbums
import com.evsatro.cloudikephotos.features.albums.operations.OperationDeletePhotos
import com.evsatro.cloudikephotos.features.albums.operations.OperationEditAlbum
import com.evsatro.cloudikephotos.features.albums.operations.OperationFetchAlbumContent
import com.evsatro.cloudikephotos.features.albums.operations.OperationFetchAlbums
import com.evsatro.cloudikephotos.features.albums.operations.OperationFetchAlbumsSharedWithMe
import com.evsatro.cloudikephotos.features.albums.operations.OperationFetchSeasonalAlbums

import androidx.paging.PagingData

import kotlinx.coroutines.flow.Flow

import io.reactivex.Single
import io.reactivex.Observable

interface Albums {

    /**
     * Returns directly rather than as a stream or Single, unlike the other reads here.
     */
    fun getAlbumsSummary(query: AlbumsSummaryQuery): AlbumsSummary

    fun createPagingAlbumsFlow(): Flow<PagingData<AlbumItem>>
    fun createPagingAlbumsObservable(): Observable<PagingData<AlbumItem>>

    /**
     * season defaults to null, so callers may leave it out.
     */
    fun createPagingSeasonalAlbumsFlow(
        season: Int? = null
    ): Flow<PagingData<AlbumItem>>

    fun createPagingSharedAlbumsFlow(): Flow<PagingData<AlbumItem>>
    fun createPagingSharedWithMeAlbumsFlow(): Flow<PagingData<AlbumItem>>

    /**
     * An album id can yield null here rather than an error, both as a Flow emission and as the
     * Single's value.
     */
    fun createAlbumItemFlow(albumId: String): Flow<AlbumItem?>
    fun getAlbumItem(albumId: String): Single<AlbumItem?>

    fun createPagingAlbumContentFlow(albumId: String): Flow<PagingData<PhotoItem>>
    fun createPagingAlbumContentObservable(albumId: String): Observable<PagingData<PhotoItem>>

    fun fetchAlbums(): OperationFetchAlbums
    fun fetchAlbumContent(albumId: String): OperationFetchAlbumContent
    fun fetchSeasonalAlbums(): OperationFetchSeasonalAlbums
    fun fetchAlbumsSharedWithMe(): OperationFetchAlbumsSharedWithMe

    fun createAlbum(
        name: String,
        type: AlbumItem.AlbumType,
        photos: List<PhotoItem>,
    ): OperationCreateAlbum

    /**
     * name and type both default to null, so a caller can leave out either one.
     */
    fun editAlbum(
        albumId: String,
        name: String? = null,
        type: AlbumItem.AlbumType? = null,
    ): OperationEditAlbum

    /**
     * Returns the same operation type as deleteAlbums but takes a single id instead of a list.
     */
    fun deleteAlbum(
        albumId: String,
    ): OperationDeleteAlbums

    fun deleteAlbums(
        albumIds: List<String>,
    ): OperationDeleteAlbums

    /**
     * Both photo calls take the album id and the full PhotoItem objects, not photo ids.
     */
    fun addPhotos(
        albumId: String,
        photos: List<PhotoItem>,
    ): OperationAddPhotos

    fun deletePhotos(
        albumId: String,
        photos: List<PhotoItem>,
    ): OperationDeletePhotos

    fun cancelOperation(operationId: String)
}
