/*
 * Implements the albums feature for the storage scope picked by isFamily, as a facade over a
 * database repository, a network repository and the album operation factories. Reads such as
 * paging flows, item flows and summaries go straight to the database repository. Each change or
 * fetch instead builds an operation through its create factory, handing it the repositories it
 * needs, the shared operation buffer and a logger whose tag ends with the scope suffix. The buffer
 * maps operation ids to operations, so cancelOperation and stopOperations can dispose them later,
 * while updateAlbum blocks its caller until the database write returns.
 */
package com.evsatro.cloudikephotos.features.albums

import androidx.paging.PagingData

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl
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
import com.evsatro.cloudikephotos.features.albums.operations.create
import com.evsatro.cloudikephotos.features.albums.operations.internal.AddPhotosToAlbum
import com.evsatro.cloudikephotos.features.albums.operations.internal.DeleteAlbumLocally
import com.evsatro.cloudikephotos.features.albums.operations.internal.DeletePhotosFromAlbumLocally
import com.evsatro.cloudikephotos.features.albums.operations.internal.create
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepositoryImpl
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepositoryImpl
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto

import java.util.Collections

import kotlinx.coroutines.flow.Flow

import io.reactivex.Observable
import io.reactivex.Single

/**
 * isFamily is not kept as a property, but the lazy blocks below capture it and tagSuffix is
 * computed from it at construction.
 */
internal class AlbumsImpl(
    isFamily: Boolean,
    private val uploadManager: UploadManager,
) : Albums, AlbumsInternal, Feature {

    /**
     * Appended to every logger tag in this class, so log tags differ between an instance built
     * with isFamily true and one built with false.
     */
    private val tagSuffix = tagSuffix(isFamily)

    /**
     * Built on first use, so creating this class does not yet call PhotoManager.database; the
     * database fetched is the one for the same isFamily flag.
     */
    private val databaseRepository: AlbumsDatabaseRepository by lazy {
        AlbumsDatabaseRepositoryImpl(PhotoManager.database(isFamily))
    }

    private val networkRepository: AlbumsNetworkRepository by lazy {
        AlbumsNetworkRepositoryImpl(isFamily)
    }

    /**
     * Shared by every operation created here and keyed by operation id, which is what
     * cancelOperation looks up. Single get, put and remove calls are synchronized by the wrapper,
     * but walking the map needs a lock on the map itself, which stopOperations takes.
     */
    private val operationBuffer = Collections.synchronizedMap(
        mutableMapOf<String, Feature.Operation>()
    )

    /**
     * Takes PhotoItem objects and also hands over the upload manager, unlike addPhotosToAlbum,
     * which takes link strings; both use the AddPhotosToAlbum logger name.
     */
    override fun addPhotos(albumId: String, photos: List<PhotoItem>): OperationAddPhotos {
        return OperationAddPhotos.create(
            albumId = albumId,
            photoList = photos,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            uploadManager = uploadManager,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("AddPhotosToAlbum$tagSuffix")
        )
    }

    /**
     * The created operation is not returned, so the caller keeps no handle to it; its logger
     * carries the extra Internal argument, as do the two local delete methods.
     */
    override fun addPhotosToAlbum(albumId: String, photoLinks: List<String>) {
        AddPhotosToAlbum.create(
            albumId = albumId,
            photoLinks = photoLinks,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("AddPhotosToAlbum$tagSuffix", "Internal")
        )
    }

    /**
     * Disposes first and then drops the entry; for an unknown id the ?. chain skips dispose and
     * remove finds nothing, so nothing happens.
     */
    override fun cancelOperation(operationId: String) {
        operationBuffer[operationId]?.disposable?.dispose()
        operationBuffer.remove(operationId)
    }

    /**
     * Clears only the local database; operations still in the buffer are neither disposed nor
     * removed.
     */
    override fun clearData() {
        databaseRepository.clearData()
    }

    override fun createAlbum(
        name: String,
        type: AlbumItem.AlbumType,
        photos: List<PhotoItem>,
    ): OperationCreateAlbum {
        return OperationCreateAlbum.create(
            albumName = name,
            albumType = type,
            photoList = photos,
            uploadManager = uploadManager,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("CreateAlbum$tagSuffix")
        )
    }

    /**
     * These read methods create no operation and do not use the network repository; they return
     * the database repository's streams unchanged.
     */
    override fun createAlbumItemFlow(albumId: String): Flow<AlbumItem?> {
        return databaseRepository.createAlbumFlowById(albumId)
    }

    override fun createPagingAlbumContentFlow(albumId: String): Flow<PagingData<PhotoItem>> {
        return databaseRepository.createPagingAlbumContentFlow(albumId)
    }

    override fun createPagingAlbumContentObservable(albumId: String): Observable<PagingData<PhotoItem>> {
        return databaseRepository.createPagingAlbumContentObservable(albumId)
    }

    override fun createPagingAlbumsFlow(): Flow<PagingData<AlbumItem>> {
        return databaseRepository.createPagingAlbumsFlow()
    }

    override fun createPagingAlbumsObservable(): Observable<PagingData<AlbumItem>> {
        return databaseRepository.createPagingAlbumsObservable()
    }

    /**
     * season is forwarded as given, null included.
     */
    override fun createPagingSeasonalAlbumsFlow(season: Int?): Flow<PagingData<AlbumItem>> {
        return databaseRepository.createPagingSeasonsAlbumsFlow(season)
    }

    override fun createPagingSharedAlbumsFlow(): Flow<PagingData<AlbumItem>> {
        return databaseRepository.createPagingSharedAlbumsFlow()
    }

    override fun createPagingSharedWithMeAlbumsFlow(): Flow<PagingData<AlbumItem>> {
        return databaseRepository.createPagingSharedWithMeAlbumsFlow()
    }

    /**
     * Wraps the single id in a one-element list and reuses the same operation and logger tag as
     * deleteAlbums.
     */
    override fun deleteAlbum(albumId: String): OperationDeleteAlbums {
        return OperationDeleteAlbums.create(
            listOf(albumId),
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("DeleteAlbums$tagSuffix")
        )
    }

    /**
     * Unlike deleteAlbum, the operation is given no network repository, only the database
     * repository and the buffer.
     */
    override fun deleteAlbumLocally(albumId: String) {
        DeleteAlbumLocally.create(
            albumId,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("DeleteAlbumLocally$tagSuffix", "Internal")
        )
    }

    override fun deleteAlbums(albumIdList: List<String>): OperationDeleteAlbums {
        return OperationDeleteAlbums.create(
            albumIdList,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("DeleteAlbums$tagSuffix")
        )
    }

    override fun deletePhotos(albumId: String, photos: List<PhotoItem>): OperationDeletePhotos {
        return OperationDeletePhotos.create(
            albumId,
            photoList = photos,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("DeleteAlbumsPhotos$tagSuffix")
        )
    }

    /**
     * Takes photo id strings rather than PhotoItem objects, and unlike deleteAlbumLocally its
     * operation is also given the network repository.
     */
    override fun deletePhotosFromAlbumLocally(albumId: String, photoIds: List<String>) {
        DeletePhotosFromAlbumLocally.create(
            albumId,
            photoIds,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("DeletePhotosFromAlbum$tagSuffix", "Internal")
        )
    }

    /**
     * Both name and type may be null and are forwarded unchanged to the operation.
     */
    override fun editAlbum(
        albumId: String,
        name: String?,
        type: AlbumItem.AlbumType?,
    ): OperationEditAlbum {
        return OperationEditAlbum.create(
            albumId = albumId,
            name = name,
            type = type,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("EditAlbum$tagSuffix")
        )
    }

    override fun fetchAlbumContent(albumId: String): OperationFetchAlbumContent {
        return OperationFetchAlbumContent.create(
            albumId,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("FetchAlbumContent$tagSuffix")
        )
    }

    override fun fetchAlbums(): OperationFetchAlbums {
        return OperationFetchAlbums.create(
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("FetchAlbums$tagSuffix")
        )
    }

    override fun fetchAlbumsSharedWithMe(): OperationFetchAlbumsSharedWithMe {
        return OperationFetchAlbumsSharedWithMe.create(
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            operationBuffer = operationBuffer,
            logger = TargetLoggerImpl("FetchAlbumsShWithMe$tagSuffix")
        )
    }

    override fun fetchSeasonalAlbums(): OperationFetchSeasonalAlbums {
        return OperationFetchSeasonalAlbums.create(
            operationBuffer = operationBuffer,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            logger = TargetLoggerImpl("FetchAlbumsSeason$tagSuffix")
        )
    }

    /**
     * A one-shot Single read of the same record that createAlbumItemFlow exposes as a Flow.
     */
    override fun getAlbumItem(albumId: String): Single<AlbumItem?> {
        return databaseRepository.getAlbumByIdSingle(albumId)
    }

    /**
     * Returns a plain value rather than a stream, so the caller gets the summary as computed at
     * call time.
     */
    override fun getAlbumsSummary(query: AlbumsSummaryQuery): AlbumsSummary {
        return databaseRepository.getAlbumSummary(query)
    }

    /**
     * Disposes every buffered operation and then empties the buffer.
     */
    override fun stopOperations() {
        // A copy is walked: a disposed operation removes itself from the buffer.
        synchronized(operationBuffer) { operationBuffer.toMap() }.forEach {
            val operation = it.value
            operation.disposable.dispose()
            // Only album-creation operations get this extra step: the photos they hold are also
            // passed to the upload manager's cancelForceUploadItems.
            if (operation is OperationCreateAlbum) {
                uploadManager.cancelForceUploadItems(operation.photos)
            }
        }
        // Done after the loop. Entries that removed themselves on dispose are already gone, and
        // anything still present, including entries added while the copy was walked, is dropped
        // here.
        operationBuffer.clear()
    }

    override fun updateAlbum(albumDto: AlbumDto) {
        // Keeps the stored ownership flag for an album already in the database; an album not found
        // there is stored with isMyOwn set to true.
        val isMyAlbum = databaseRepository.getAlbumById(albumDto.id)?.isMyOwn ?: true
        // Only the DTO's cover media go into content, each marked COVER; for example, a DTO with
        // two cover items yields two COVER entries and no other media.
        val albumData = AlbumMetaDto(
            isMyOwn = isMyAlbum,
            album = albumDto,
            content = albumDto.coverMediaItems.map { media ->
                AlbumMediaWithStatus(
                    media,
                    status = PhotoToAlbumEntity.Status.COVER
                )
            },
            null
        )
        // The update and content modes are passed by name, with an unnamed false between them.
        // blockingGetUnwrap waits on the returned result, so updateAlbum does not return until the
        // repository finishes the update.
        databaseRepository.updateAlbum(
            meta = albumData,
            updateMode = AlbumUpdateMode.JUST_UPDATE,
            contentUpdateMode = AlbumContentUpdateMode.ONLY_COVERS,
            false,
            logger = TargetLoggerImpl("UpdateAlbum${tagSuffix}"),
        ).blockingGetUnwrap()
    }
}
