/*
 * Removes photos from a locally stored album and refreshes the album's covers from the network, as
 * an operation run on the io scheduler and tracked in a shared buffer keyed by album id. create
 * reuses the buffered operation for the album or subscribes a new task built on
 * runDeletePhotosFromAlbum, relaying its result into a CompletableSubject. The task is subscribed
 * before the entry is stored, so an AtomicBoolean records whether it has already finished, and in
 * that case the entry is removed at once. Success, error and dispose each remove the buffer entry.
 */
package com.evsatro.cloudikephotos.features.albums.operations.internal

import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds a running photo deletion: its buffer key, the disposable that cancels it, and the
 * completable that callers observe.
 */
data class DeletePhotosFromAlbumLocally(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable,
) : Feature.Operation {
    companion object {
        const val TAG = "DeletePhotosFromAlbum"
    }
}

fun DeletePhotosFromAlbumLocally.Companion.create(
    albumId: String,
    photoIds: List<String>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): DeletePhotosFromAlbumLocally {
    logger.logV("Start creating an operation.")
    // Gives the same text as TAG + albumId, since TAG is "DeletePhotosFromAlbum".
    val operationId = "DeletePhotosFromAlbum$albumId"

    return (operationBuffer[operationId] as? DeletePhotosFromAlbumLocally)
        ?.also { logger.logV("Operation already exist. Return an existing operation.") }
        ?: run {
            val completableSubject = CompletableSubject.create()
            // Atomic because the callbacks that set it run on an io thread, while this thread
            // reads it after storing the entry.
            val finished = AtomicBoolean(false)
            val disposable = Completable.create { emitter ->
                runDeletePhotosFromAlbum(logger, photoIds, databaseRepository, albumId, networkRepository, emitter)
            }
                // Drop the operation from the buffer when the subscription is disposed.
                .doOnDispose { removeDeletePhotosOperationFromBuffer(operationId, operationBuffer) }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onComplete = {
                        logger.logI("Operation succeeded.")
                        finished.set(true)
                        operationBuffer.remove(operationId)
                        completableSubject.onComplete()
                    },
                    onError = { throwable ->
                        logger.logE("Operation failed.", throwable)
                        finished.set(true)
                        operationBuffer.remove(operationId)
                        completableSubject.onError(throwable)
                    }
                )
            val operation = DeletePhotosFromAlbumLocally(operationId, disposable, completableSubject)
            operationBuffer[operationId] = operation
            // If the task ended before the entry was stored, its callbacks removed nothing, so the
            // entry is dropped here instead of staying in the buffer.
            if (finished.get()) operationBuffer.remove(operationId)
            logger.logV("Operation created.")
            operation
        }
}

// Java callers know this one as removeOperationFromBuffer, the name DeleteAlbumLocally also uses
@JvmName("removeOperationFromBuffer")
fun removeDeletePhotosOperationFromBuffer(
    operationId: String,
    operationBuffer: MutableMap<String, Feature.Operation>
) {
    operationBuffer.remove(operationId)
}

/**
 * Runs synchronously and reports through the emitter; any Throwable, such as
 * AlbumNotFoundException or a null selfLink hitting !!, becomes onError and stops the remaining
 * steps.
 */
fun runDeletePhotosFromAlbum(
    logger: TargetLogger,
    photoIds: List<String>,
    databaseRepository: AlbumsDatabaseRepository,
    albumId: String,
    networkRepository: AlbumsNetworkRepository,
    emitter: CompletableEmitter,
) {
    try {
        val album = databaseRepository.getAlbumById(albumId)
            ?: throw AlbumNotFoundException(albumId)
        // The network fetch comes before any local change, so if it fails the album's local photos
        // are left as they were.
        val albumDto = networkRepository.getAlbumBySelfLink(
            album.selfLink!!, album.requiredCoversCount, logger
        ).blockingGetUnwrap()

        val isMyOwn = album.isMyOwn
        // Only the covers reported by the network are passed on, each marked COVER, which matches
        // the ONLY_COVERS mode used below.
        val content =
            albumDto.coverMediaItems.map {
                AlbumMediaWithStatus(it, PhotoToAlbumEntity.Status.COVER)
            }
        val meta = AlbumMetaDto(isMyOwn, albumDto, content, null)

        // Photos are deleted before the covers are rewritten; if updateAlbum then fails, the
        // deletion is not undone here and the operation ends in error.
        databaseRepository.deletePhotosFromAlbum(albumId, photoIds)
        databaseRepository.updateAlbum(
            meta, AlbumUpdateMode.JUST_UPDATE, AlbumContentUpdateMode.ONLY_COVERS, false, logger
        ).blockingGetUnwrap()
        emitter.onComplete()
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}
