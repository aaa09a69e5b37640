/*
 * Creates an album on the backend from a list of photos, then stores the result locally, exposed
 * as one shared operation kept in a buffer under the "CreateAlbum" key. create returns the
 * buffered operation if there is one; otherwise it subscribes on the io scheduler to
 * createAlbumAndGet, which wraps the blocking steps of createAlbumAndEmit in a Single. Those steps
 * run in a fixed order: upload photos, create the album, add photos, reload the album, fetch its
 * content, then write to the database. The result reaches callers through a SingleSubject, and the
 * buffer entry is removed on success, error or dispose.
 */
@file:JvmName("OperationCreateAlbumKt")

package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.atomic.AtomicBoolean

fun OperationCreateAlbum.Companion.create(
    albumName: String,
    albumType: AlbumItem.AlbumType,
    photoList: List<PhotoItem>,
    uploadManager: UploadManager,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationCreateAlbum {
    logger.logI("Start creating an operation.")
    // While an operation is buffered, a new call returns it and ignores the new name, type and
    // photo list.
    var operation = operationBuffer["CreateAlbum"] as? OperationCreateAlbum
    if (operation == null) {
        // The subject keeps the outcome, so callers subscribing after completion still receive the
        // album or the error.
        val singleSubject = SingleSubject.create<AlbumItem>()
        val finished = AtomicBoolean(false)
        val disposable = createAlbumAndGet(
            albumName,
            albumType,
            photoList,
            uploadManager,
            networkRepository,
            databaseRepository,
            logger
        )
            // A disposed operation must not stay in the buffer
            .doOnDispose { removeCreateAlbumOperation(operationBuffer) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { throwable ->
                    logger.logE("Operation failed.", throwable)
                    finished.set(true)
                    operationBuffer.remove("CreateAlbum")
                    singleSubject.onError(throwable)
                },
                onSuccess = { item ->
                    logger.logI("Operation succeeded.")
                    finished.set(true)
                    operationBuffer.remove("CreateAlbum")
                    singleSubject.onSuccess(item)
                }
            )
        operation = OperationCreateAlbum("CreateAlbum", disposable, photoList, singleSubject)
        operationBuffer["CreateAlbum"] = operation
        // The work runs on another thread and may finish before the operation is stored, so its
        // callbacks would remove the entry too early; this removes an already finished operation
        // after insertion.
        if (finished.get()) operationBuffer.remove("CreateAlbum")
        logger.logV("Operation created.")
    } else {
        logger.logI("Operation already exist. Return existed operation.")
    }
    return operation
}

/**
 * Used by doOnDispose so that cancelling the work also frees the buffer key.
 */
fun removeCreateAlbumOperation(
    operationBuffer: MutableMap<String, Feature.Operation>
) {
    operationBuffer.remove("CreateAlbum")
}

/**
 * Nothing runs until the Single is subscribed; each subscription repeats the whole sequence.
 */
private fun createAlbumAndGet(
    albumName: String,
    albumType: AlbumItem.AlbumType,
    photoList: List<PhotoItem>,
    uploadManager: UploadManager,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger
): Single<AlbumItem> = Single.create { emitter ->
    createAlbumAndEmit(
        photoList, logger, albumName, albumType, uploadManager, networkRepository, databaseRepository, emitter
    )
}

fun createAlbumAndEmit(
    photoList: List<PhotoItem>,
    logger: TargetLogger,
    albumName: String,
    albumType: AlbumItem.AlbumType,
    uploadManager: UploadManager,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    emitter: SingleEmitter<AlbumItem>
) {
    try {
        // Self links of photos that are already on the backend
        val selfUrls = photoList.mapNotNull { if (it.backendId != null) it.selfUrl else null }.toHashSet()
        // This counts distinct non-null self links, so duplicates shrink it: for 3 photos, 2 with
        // a backendId and different self links, uploaded is 2 and not uploaded is 1.
        val uploadedCount = selfUrls.size
        val notUploadedCount = photoList.size - selfUrls.size
        logger.logI(
            "Start an operation\n   photos to add - ${photoList.size} [uploaded - $uploadedCount" +
                "; not uploaded - $notUploadedCount]\n   album name - '$albumName'\n   album type - $albumType"
        )
        // A SMART type throws IllegalArgumentException here, before any upload; the catch below
        // passes it to the emitter.
        require(albumType != AlbumItem.AlbumType.SMART) { "Client can't create album of type $albumType" }

        val uploadedPhotoEntities = uploadManager.forceUpload(photoList, true).blockingGetUnwrap()
        // Self links of newly uploaded photos join the set, and the HashSet drops any link already
        // present.
        selfUrls.addAll(uploadedPhotoEntities.mapNotNull { it.selfUrl })

        val albumDto = networkRepository.createAlbum(albumName, albumType, logger).blockingGetUnwrap()
        // The !! throws NullPointerException when the album lacks an operations link; that error
        // also ends in the catch block.
        networkRepository.addPhotosToAlbum(albumDto.links?.operations?.href!!, selfUrls.toList(), logger)
            .blockingAwait()

        // The album is fetched again by its self link, asking for requiredCoversCount covers,
        // because the cover items are needed below.
        val createdAlbum = networkRepository.getAlbumBySelfLink(
            albumDto.links!!.self?.href!!,
            albumDto.requiredCoversCount,
            logger
        ).blockingGetUnwrap()
        val coverIds = createdAlbum.coverMediaItems.map { it.id }

        val albumsContent = networkRepository.getAlbumContent(createdAlbum.links?.items?.href!!, logger)
            .blockingGetUnwrap()
        // Each content item is marked COVER when its id is among the cover ids, otherwise CONTENT.
        val mediaWithStatus = albumsContent.map {
            AlbumMediaWithStatus(
                it,
                if (coverIds.contains(it.id)) PhotoToAlbumEntity.Status.COVER else PhotoToAlbumEntity.Status.CONTENT
            )
        }

        // The emitted album is the one returned by the database update, not the network copy.
        emitter.onSuccess(
            databaseRepository.updateAlbum(
                AlbumMetaDto(true, createdAlbum, mediaWithStatus, null),
                AlbumUpdateMode.OVERWRITE_UPDATED,
                AlbumContentUpdateMode.FULL,
                false,
                logger
            ).blockingGetUnwrap()
        )
    } catch (e: Throwable) {
        // Any failure, including require and !! failures, is passed to the emitter instead of
        // being thrown.
        emitter.onError(e)
    }
}
