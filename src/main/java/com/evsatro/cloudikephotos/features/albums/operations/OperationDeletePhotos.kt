/*
 * Removes photos from an album on the server, reloads the album's metadata and content from the
 * server, and writes them to the database, emitting the album that the database update returns.
 * The create extension registers each job in a shared operation map under a key per album, so a
 * repeat request for the same album gets the running job back. The work is subscribed on the io
 * scheduler, and its outcome is relayed into a SingleSubject that callers hold. Success, error or
 * disposal removes the map entry.
 */
package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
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
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.SingleSubject
import io.reactivex.schedulers.Schedulers

/**
 * Handle for a running delete-photos job of one album. Callers take the result from single, and
 * disposable cancels the job.
 */
data class OperationDeletePhotos(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<AlbumItem>
) : Feature.Operation {

    companion object {
        /**
         * Prefix of the operation key; the album id is appended, so each album has its own entry
         * in the buffer.
         */
        const val TAG = "DeleteAlbumsPhotos"
    }
}

// region Delete photos from album Operation
fun OperationDeletePhotos.Companion.create(
    albumId: String,
    photoList: List<PhotoItem>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationDeletePhotos {
    logger.logV("Start creating an operation.")

    // For example, album id "42" gives the key "DeleteAlbumsPhotos42".
    val operationId = OperationDeletePhotos.TAG + albumId
    val existedOperation = operationBuffer[operationId]
    // An existing delete operation under this key is returned as is, so the photoList passed to
    // this call goes unused in that case.
    if (existedOperation != null && existedOperation is OperationDeletePhotos) {
        logger.logV("Operation already exist. Return existed operation.")
        return existedOperation
    }

    // Callers subscribe to this subject instead of to the work itself; it keeps the terminal
    // event, so a caller who subscribes after the job ends still receives the result.
    val returnValue = SingleSubject.create<AlbumItem>()

    val single = deletePhotosFromAlbum(
        albumId, photoList, networkRepository, databaseRepository, logger
    )
    // A SerialDisposable lets the handle be built and stored in the buffer before the subscription
    // exists; the real subscription is set into it below.
    val disposable = SerialDisposable()
    val returnOperation = OperationDeletePhotos(
        id = operationId,
        disposable = disposable,
        single = returnValue
    )
    // The entry is stored before subscribing, so a job that ends quickly on the io thread removes
    // an entry that is already present instead of running ahead of this put.
    operationBuffer[operationId] = returnOperation
    // Success and error both drop the buffer entry before forwarding the result to the subject,
    // and disposing the handle drops it through doOnDispose.
    disposable.set(single
        .doOnDispose { removeDeletePhotosOperation(operationId, operationBuffer) }
        .subscribeOn(Schedulers.io())
        .subscribeBy(onError = {
            logger.logE("Operation failed.", it)
            operationBuffer.remove(operationId)
            returnValue.onError(it)
        }, onSuccess = {
            logger.logI("Operation succeeded.")
            operationBuffer.remove(operationId)
            returnValue.onSuccess(it)
        }))
    logger.logV("Operation created.")
    return returnOperation
}

fun removeDeletePhotosOperation(operationId: String, operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(operationId)
}

private fun deletePhotosFromAlbum(
    albumId: String,
    photoList: List<PhotoItem>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger
): Single<AlbumItem> {
    // Nothing runs until subscription; the blocking calls inside then run on the thread chosen by
    // subscribeOn in create.
    return Single.create<AlbumItem> { emitter ->
        emitDeletePhotosFromAlbum(logger, albumId, photoList, databaseRepository, networkRepository, emitter)
    }
}

fun emitDeletePhotosFromAlbum(
    logger: TargetLogger,
    albumId: String,
    photoList: List<PhotoItem>,
    databaseRepository: AlbumsDatabaseRepository,
    networkRepository: AlbumsNetworkRepository,
    emitter: SingleEmitter<AlbumItem>
) {
        // Every step blocks in turn, and any exception, including one thrown by a !! on a missing
        // link, is caught at the end and sent to the emitter as an error.
        try {
            logger.logI("Start an operation. Album id - '$albumId'. Photo count - ${photoList.size}")

            // - get the album from the database
            val kit = databaseRepository.getAlbumById(albumId) ?: throw AlbumNotFoundException(albumId)

            // - delete photo list from backend
            photoList.mapNotNull { it.backendId?.let { _ -> it.selfUrl } }.toHashSet().let {
                // A photo contributes only if it has a backend id and a non-null selfUrl, and the
                // hash set drops repeated links; three photos, where one lacks a backend id and
                // two share a selfUrl, send one link.
                networkRepository.deletePhotosFromAlbum(
                    albumOperationLink = kit.operationLink!!, photoLinks = it.toList(), logger = logger
                ).blockingAwait()
            }

            // - get meta container from server
            val metaContainerDto = networkRepository.getAlbumBySelfLink(
                albumSelfLink = kit.selfLink!!,
                coversCount = kit.requiredCoversCount,
                logger = logger
            ).blockingGetUnwrap()

            // - collect the album cover ids
            val coverList = metaContainerDto.coverMediaItems.map { it.id }

            // - get album content from server
            val contDto = networkRepository.getAlbumContent(
                albumPhotosLink = kit.itemsLink!!, logger = logger
            ).blockingGetUnwrap()

            // - create database data (AlbumMetaDto)
            val isMyOwn = kit.isMyOwn

            // Content comes from the server listing fetched after the delete, and sharedLink is
            // left null.
            val meta = AlbumMetaDto(
                isMyOwn = isMyOwn,
                album = metaContainerDto,
                content = contDto.map {
                    AlbumMediaWithStatus(
                        mediaItem = it, status = when {
                            // An item whose id appears among the cover ids is marked COVER and any
                            // other item CONTENT; with covers a and b and content a and c, a
                            // becomes COVER and c CONTENT.
                            it.id in coverList -> {
                                PhotoToAlbumEntity.Status.COVER
                            }
                            else -> {
                                PhotoToAlbumEntity.Status.CONTENT
                            }
                        }
                    )
                },
                sharedLink = null
            )

            // - update album
            emitter.onSuccess(
                databaseRepository.updateAlbum(
                    meta = meta,
                    updateMode = AlbumUpdateMode.OVERWRITE_UPDATED,
                    contentUpdateMode = AlbumContentUpdateMode.FULL,
                    isUpdatingAll = false,
                    logger = logger,
                ).blockingGetUnwrap()
            )
        } catch (e: Throwable) {
            emitter.onError(e)
        }
}
// endregion
