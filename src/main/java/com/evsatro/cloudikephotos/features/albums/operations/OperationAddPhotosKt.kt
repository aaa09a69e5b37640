/*
 * Starts or reuses a background job that adds photos to an album, and exposes its result as a
 * cached Single. create keys the job by TAG plus album id in a shared operation buffer. It
 * subscribes the blocking pipeline built by addPhotosToAlbumAndGet on the io scheduler and relays
 * the outcome into a SingleSubject. The pipeline uploads pending photos, links all of them to the
 * album on the server, rereads the album and its content, and stores them locally. The buffer
 * entry is removed on success, error or disposal.
 */
@file:JvmName("OperationAddPhotosKt")

package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import io.reactivex.disposables.SerialDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.SingleSubject
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single
import io.reactivex.SingleEmitter

fun OperationAddPhotos.Companion.create(
    albumId: String, photoList: List<PhotoItem>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    uploadManager: UploadManager,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationAddPhotos {
    logger.logV("Start creating an operation.")
    // Example: albumId "42" gives "AddPhotosToAlbum42", so a second call for the same album finds
    // the job already in the buffer.
    val operationId = OperationAddPhotos.TAG + albumId
    return when (val op = operationBuffer[operationId]) {
        is OperationAddPhotos -> {
            // The existing job is returned as is; the photoList passed to this call is not added
            // to it.
            logger.logV("Operation already exist. Return an existing operation.")
            op

        } else -> {
            // The subject keeps its terminal event, so callers that subscribe after the job
            // finished still get the album or the error.
            val single = SingleSubject.create<AlbumItem>()
            val source = SerialDisposable()
            val newOp = OperationAddPhotos(
                id = operationId,
                disposable = source,
                single = single
            )
            // Registered before subscribing, so the success, error and dispose handlers that
            // remove the entry run only after it exists.
            operationBuffer[operationId] = newOp
            // Disposing the operation's SerialDisposable cancels this subscription and drops the
            // buffer entry through doOnDispose; subscribeOn keeps the blocking steps off the
            // caller's thread.
            source.set(addPhotosToAlbumAndGet(
                albumId, photoList, uploadManager, networkRepository, databaseRepository, logger
            ).doOnDispose { removeFromBuffer(operationId, operationBuffer) }
                .subscribeOn(Schedulers.io())
                .subscribeBy(onSuccess = {
                    logger.logI("Operation succeeded.")
                    operationBuffer.remove(operationId)
                    single.onSuccess(it)
                }, onError = {
                    logger.logE("Operation failed.", it)
                    operationBuffer.remove(operationId)
                    single.onError(it)
                }))

            logger.logV("Operation created.")

            newOp
        }
    }
}

/**
 * Cleanup used when the job is disposed; removing a key that is already gone has no effect.
 */
fun removeFromBuffer(operationId: String, operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(operationId)
}

private fun addPhotosToAlbumAndGet(
    albumId: String, photoList: List<PhotoItem>,
    uploadManager: UploadManager,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger
): Single<AlbumItem> {
    // The work runs once per subscription, so each subscriber would repeat the upload; create
    // subscribes only once.
    return Single.create { emitter ->
        addPhotosToAlbumAndEmit(
            photoList, logger, databaseRepository, albumId,
            uploadManager, networkRepository, emitter
        )
    }
}

/**
 * Blocks the calling thread through every network and database step, then reports either the
 * stored album or the first failure to the emitter.
 */
fun addPhotosToAlbumAndEmit(
    photoList: List<PhotoItem>,
    logger: TargetLogger,
    databaseRepository: AlbumsDatabaseRepository,
    albumId: String,
    uploadManager: UploadManager,
    networkRepository: AlbumsNetworkRepository,
    emitter: SingleEmitter<AlbumItem>,
) = emitter.run {
    try {
        // Links of photos already on the backend (non-null backendId); null links are dropped and
        // duplicates merge. Example: 5 photos, 3 with backendId and distinct links, log as 3
        // uploaded and 2 not uploaded.
        val uploadedSelfLinks = photoList.mapNotNull { it.selfUrl.takeIf { i -> it.backendId != null } }.toHashSet()
        logger.logI(
            "Start an operation. Photo count - ${photoList.size}:${
                "\n   uploaded photos - ${uploadedSelfLinks.size}" +
                        "\n   not uploaded photos - ${photoList.size - uploadedSelfLinks.size}"
            }")

        // A missing album throws AlbumNotFoundException, which the catch below passes to onError.
        val album = databaseRepository.getAlbumById(albumId) ?: throw AlbumNotFoundException(albumId)

        // The whole list is passed in, and the links of the returned entities are merged into the
        // set, which removes repeats.
        val uploadedPhotos =
            uploadManager.forceUpload(photoList, true).blockingGetUnwrap<List<PhotoMasterEntity>>()

        uploadedSelfLinks.addAll(uploadedPhotos.mapNotNull { it.selfUrl })

        // The server add must complete before the album is reread, so the refreshed data includes
        // the new photos; a null operationLink throws here and ends in the catch.
        networkRepository.addPhotosToAlbum(album.operationLink!!, uploadedSelfLinks.toList(), logger).blockingAwait() // wait

        val albumDto = networkRepository.getAlbumBySelfLink(
            album.selfLink!!, album.requiredCoversCount, logger
        ).blockingGetUnwrap<AlbumDto>()

        val selectedCovers = albumDto.coverMediaItems.map { it.id }
        val albumContent = networkRepository.getAlbumContent(album.itemsLink!!, logger).blockingGetUnwrap<List<MediaItemDto>>()
            .map {
                // An item whose id is among the covers returned above is stored as COVER, and
                // every other item as CONTENT.
                AlbumMediaWithStatus(it,
                    if (selectedCovers.contains(it.id)) PhotoToAlbumEntity.Status.COVER
                    else PhotoToAlbumEntity.Status.CONTENT)
            }

        // isMyOwn comes from the local album. The fresh DTO and tagged content are written with
        // OVERWRITE_UPDATED and FULL modes, and the stored AlbumItem becomes the result.
        val response = databaseRepository.updateAlbum(
            meta = AlbumMetaDto(
                isMyOwn = album.isMyOwn,
                album = albumDto, content = albumContent, null
            ),
            updateMode = AlbumUpdateMode.OVERWRITE_UPDATED,
            contentUpdateMode = AlbumContentUpdateMode.FULL,
            isUpdatingAll = false,
            logger = logger
        ).blockingGetUnwrap<AlbumItem>()

        onSuccess(response)
    } catch (throwable: Throwable) {
        // Any failure, including the non-null assertions on the album links, ends here; create
        // then removes the buffer entry and errors the subject.
        onError(throwable)
    }
}
