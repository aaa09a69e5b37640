/*
 * Wraps the photo database's album and link DAOs behind AlbumsDatabaseRepository. Reads come back
 * as direct lookups, as a Flow of one album, or as paged streams built with Pager. Each paged
 * stream converts its DAO rows with toAlbumItem or toPhotoItem on mappingExecutor. Writes add,
 * mark, update or delete album rows and photo-to-album links. Album updates are handed to
 * UpdateAlbumsOnSub, which runs inside a Single.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.paging.rxjava2.observable
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.core.utils.mappingExecutor
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumsSummary
import com.evsatro.cloudikephotos.features.albums.data.AlbumsSummaryQuery
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaIdWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.operations.UpdateAlbumsOnSub
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AlbumsDatabaseRepositoryImpl(
    private val database: PhotoDatabase,
) : AlbumsDatabaseRepository {

    companion object {
        /**
         * Album lists load 24 rows per page, and album contents load 96. Both start the next load
         * when a quarter of a page remains: 6 for lists and 24 for contents.
         */
        private val pagingListConfig = PagingConfig(pageSize = 24, prefetchDistance = 6)
        private val pagingContentConfig = PagingConfig(pageSize = 96, prefetchDistance = 24)
    }

    override fun addPhotosToAlbumById(albumId: String, photos: List<AlbumMediaIdWithStatus>) {
        database.albumContentDao().updateLinks(
            photos.map {
                // Each entry becomes one link row holding the media id, this album id and the raw
                // status value, and updateLinks receives them as one batch. An empty list passes
                // an empty batch.
                PhotoToAlbumEntity(it.mediaId, albumId, it.status.value)
            }
        )
    }

    override fun clearData() {
        // The albums and the links are cleared in two separate DAO calls, not inside
        // runInThrottledTransaction as in deleteAlbumsByIds.
        database.albumsDao().deleteAll()
        database.albumContentDao().deleteAllLinks()
    }

    override fun createAlbumFlowById(albumId: String): Flow<AlbumItem?> {
        // Emits null while the DAO finds no kit for the id, and emits a freshly mapped AlbumItem
        // each time the DAO flow emits again.
        return database.albumsDao().createAlbumKitFlow(albumId).map { it?.toAlbumItem() }
    }

    override fun createPagingAlbumContentFlow(albumId: String): Flow<PagingData<PhotoItem>> {
        return Pager(pagingContentConfig) {
            // Pager calls this factory whenever it needs a PagingSource, for example after
            // invalidation, so it must build a new source on each call.
            database.albumContentDao().getPhotosOfAlbumPagingSource(albumId)
        }.flow.map { pagingData ->
            pagingData.map(mappingExecutor) { it.toPhotoItem() }
        }
    }

    override fun createPagingAlbumContentObservable(albumId: String): Observable<PagingData<PhotoItem>> {
        // Uses the same source and mapping as createPagingAlbumContentFlow, exposed through the
        // RxJava2 observable extension instead of a Flow.
        return Pager(pagingContentConfig) {
            database.albumContentDao().getPhotosOfAlbumPagingSource(albumId)
        }.observable.map { pagingData ->
            pagingData.map(mappingExecutor) { it.toPhotoItem() }
        }
    }

    override fun createPagingAlbumsObservable(): Observable<PagingData<AlbumItem>> {
        return Pager(pagingListConfig) {
            // The main album list passes true and only the SIMPLE and SHARED backend types, so
            // HIDDEN_SHARED and SMART albums are left out here.
            database.albumsDao().getAlbumKitListPagingSource(
                true,
                listOf(AlbumItem.AlbumType.SIMPLE.backendType, AlbumItem.AlbumType.SHARED.backendType),
            )
        }.observable.map { pagingData ->
            pagingData.map(mappingExecutor) { it.toAlbumItem() }
        }
    }

    override fun createPagingAlbumsFlow(): Flow<PagingData<AlbumItem>> {
        return Pager(pagingListConfig) {
            // This is the Flow version of createPagingAlbumsObservable and uses the same filter
            // arguments.
            database.albumsDao().getAlbumKitListPagingSource(
                true,
                listOf(AlbumItem.AlbumType.SIMPLE.backendType, AlbumItem.AlbumType.SHARED.backendType),
            )
        }.flow.map { pagingData ->
            pagingData.map(mappingExecutor) { it.toAlbumItem() }
        }
    }

    override fun createPagingSeasonsAlbumsFlow(limit: Int?): Flow<PagingData<AlbumItem>> {
        return Pager(pagingListConfig) {
            limit?.let {
                // When a limit is given, it is passed to the DAO as mode. When it is null, the
                // DAO's default for mode applies. The two branches differ only in that argument,
                // and both select SMART albums of the SEASONS algorithm.
                database.albumsDao().getAlbumKitListPagingSourceByTypesAndSmartAlgorithms(
                    mode = it,
                    types = listOf(
                        AlbumItem.AlbumType.SMART.backendType
                    ),
                    smartAlgorithms = listOf(AlbumItem.SmartAlgorithm.SEASONS.value)
                )
            } ?: run {
                database.albumsDao().getAlbumKitListPagingSourceByTypesAndSmartAlgorithms(
                    types = listOf(
                        AlbumItem.AlbumType.SMART.backendType
                    ),
                    smartAlgorithms = listOf(AlbumItem.SmartAlgorithm.SEASONS.value)
                )
            }
        }.flow.map { pagingData ->
            pagingData.map(mappingExecutor) { it.toAlbumItem() }
        }
    }

    override fun createPagingSharedAlbumsFlow(): Flow<PagingData<AlbumItem>> {
        return Pager(pagingListConfig) {
            // The shared list pairs SHARED with HIDDEN_SHARED, whereas the main list pairs SIMPLE
            // with SHARED.
            database.albumsDao().getAlbumKitListPagingSource(
                true,
                listOf(AlbumItem.AlbumType.SHARED.backendType, AlbumItem.AlbumType.HIDDEN_SHARED.backendType),
            )
        }.flow.map { pagingData ->
            pagingData.map(mappingExecutor) { it.toAlbumItem() }
        }
    }

    override fun createPagingSharedWithMeAlbumsFlow(): Flow<PagingData<AlbumItem>> {
        return Pager(pagingListConfig) {
            database.albumsDao().getAlbumKitSharedWithMeListPagingSource()
        }.flow.map { pagingData ->
            pagingData.map(mappingExecutor) { it.toAlbumItem() }
        }
    }

    override fun deleteAlbumNonExistingLinks(albumId: String) {
        database.albumContentDao().deleteNonExistingLinksById(albumId)
    }

    override fun deleteAlbumsByIds(albumIds: List<String>) {
        // The deletes of album rows, their links, their shared links and their collaborators are
        // grouped in one runInThrottledTransaction block, with the same id list passed to each.
        database.runInThrottledTransaction {
            database.albumsDao().deleteAlbumsByIds(albumIds)
            database.albumContentDao().deleteLinksByAlbumIds(albumIds)
            database.sharedLinkDao().deleteSharedLinkForAlbums(albumIds)
            database.collaboratorDao().deleteCollaboratorsForAlbums(albumIds)
        }
    }

    override fun deleteNonExistingAlbums() {
        database.albumsDao().apply {
            // The links to non-existing albums are deleted before the non-existing albums
            // themselves. The two calls are not wrapped in a transaction.
            _deleteLinksToNonExistingAlbums()
            deleteNonExistingAlbums()
        }
    }

    override fun deletePhotosFromAlbum(
        albumId: String,
        photoIds: List<String>
    ) {
        database.albumContentDao().deleteLinksByPhotosFromAlbumByIds(albumId, photoIds)
    }

    override fun getAlbumById(albumId: String): AlbumEntity? {
        return database.albumsDao().getAlbumById(albumId)
    }

    override fun getAlbumByIdSingle(albumId: String): Single<AlbumItem?> {
        return Single.create<AlbumItem?> {
            // If there is no kit row, or toAlbumItem yields null, the Single ends with
            // AlbumNotFoundException, so it never emits null despite its nullable type. Because of
            // subscribeOn, the DAO lookup runs on the io scheduler.
            database.albumsDao().getAlbumKitById(albumId)?.toAlbumItem()?.let { album ->
                it.onSuccess(album)
            } ?: it.onError(AlbumNotFoundException(albumId))
        }.subscribeOn(Schedulers.io())
    }

    override fun getAlbumKitById(albumId: String): AlbumKitDto? {
        return database.albumsDao().getAlbumKitById(albumId)
    }

    override fun getAlbumSummary(summaryQuery: AlbumsSummaryQuery): AlbumsSummary {
        // Picks the count query from the filters that are set. If both are set, it counts by type
        // and algorithm. If only the type is set, it counts by type, and if only the algorithm is
        // set, it counts by algorithm. If neither is set, it yields 0 without a query. For
        // example, type SMART with a null smartAlgorithm calls getAlbumCountByType with SMART's
        // backendType.
        database.albumsDao().let { dao ->
            return AlbumsSummary(
                if (summaryQuery.type != null && summaryQuery.smartAlgorithm != null)
                    dao.getAlbumCountByTypeAndSmartAlgorithm(
                        summaryQuery.type!!.backendType, summaryQuery.smartAlgorithm!!.value
                    )
                else if (summaryQuery.type != null && summaryQuery.smartAlgorithm == null)
                    dao.getAlbumCountByType(
                        summaryQuery.type!!.backendType
                    )
                else if (summaryQuery.type == null && summaryQuery.smartAlgorithm != null)
                    dao.getAlbumCountBySmartAlgorithm(summaryQuery.smartAlgorithm!!.value)
                else 0
            )
        }
    }

    override fun getAlbumsByIds(albumIds: List<String>): List<AlbumEntity> {
        // Nulls from the DAO are dropped. The result can therefore be shorter than albumIds and is
        // not index-aligned with it.
        return database.albumsDao().getAlbumByIds(albumIds).filterNotNull()
    }

    override fun markAlbumLinksNonExist(albumId: String) {
        return database.albumContentDao().markLinksNonExistById(albumId)
    }

    override fun markAlbumsAsNotExist(notExist: Boolean) {
        // The flag is set to the given value, and no album id is passed to the DAO call.
        database.albumsDao().markAlbumsAsNotExist(notExist)
    }

    override fun updateAlbum(
        albumMeta: AlbumMetaDto,
        updateMode: AlbumUpdateMode,
        contentUpdateMode: AlbumContentUpdateMode,
        getFromCloud: Boolean,
        logger: TargetLogger
    ): Single<AlbumItem> {
        // UpdateAlbumsOnSub is the subscribe callback, so the update runs on each subscription,
        // not when this method is called. The one-element result list is then unwrapped to its
        // first AlbumItem.
        return Single.create(
            UpdateAlbumsOnSub(
                listOf(albumMeta), updateMode, contentUpdateMode, getFromCloud, database, logger
            )
        ).flatMap { Single.just(it[0]) }
    }

    override fun updateAlbums(
        albumMetaList: List<AlbumMetaDto>,
        updateMode: AlbumUpdateMode,
        contentUpdateMode: AlbumContentUpdateMode,
        getFromCloud: Boolean,
        logger: TargetLogger
    ): Single<List<AlbumItem>> {
        // No scheduler is applied, so the update runs on the subscribing thread unless the caller
        // adds subscribeOn.
        return Single.create(
            UpdateAlbumsOnSub(
                albumMetaList, updateMode, contentUpdateMode, getFromCloud, database, logger
            )
        )
    }

    override fun updateLinksFromBackend(albumId: String, mediaItemList: List<MediaItemDto>) {
        database.albumContentDao().apply {
            database.runInThrottledTransaction {
                val links = mediaItemList.map {
                    // Every backend item becomes a CONTENT-status link for this album, with the
                    // trailing flag set to true.
                    PhotoToAlbumEntity(
                        it.id,
                        albumId,
                        PhotoToAlbumEntity.Status.CONTENT.value,
                        true
                    )
                }
                // insertLinks yields one result per link, in the same order, which is why index
                // maps back into links. For example, results [5, -1, 7] send only links[1] to
                // updateLinks.
                val insertResult = insertLinks(links)
                // Links whose insert returned -1 already exist and are updated instead
                updateLinks(
                    insertResult.mapIndexedNotNull { index, result ->
                        result.takeIf {
                            result == -1L
                        }?.let {
                            links[index]
                        }
                    })
            }
        }
    }
}
