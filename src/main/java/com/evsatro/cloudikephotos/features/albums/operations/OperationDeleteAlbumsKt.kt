/*
 * Top-level helpers that run and track one album-deletion job at a time. create either hands back
 * the job already stored under OperationDeleteAlbums.TAG in the shared operation buffer, or starts
 * a new job on the io scheduler, stores it under that key and takes it out again when the job
 * ends. deleteAlbumsAndEmit removes albums first on the backend and then in the database,
 * reporting the outcome to a Completable emitter.
 */
@file:JvmName("OperationDeleteAlbumsKt")

package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drops whatever operation is stored under the delete key, whether or not it has finished.
 */
fun removeDeleteAlbumsOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(OperationDeleteAlbums.TAG)
}

/**
 * Blocks the calling thread while each backend deletion runs, one album at a time. Exactly one
 * terminal event is sent to the emitter.
 */
fun deleteAlbumsAndEmit(
    logger: TargetLogger,
    albumIds: List<String>,
    databaseRepository: AlbumsDatabaseRepository,
    networkRepository: AlbumsNetworkRepository,
    emitter: CompletableEmitter,
) {
    try {
        logger.logI("Start an operation. Album count - ${albumIds.size}")
        // Albums without a self link were never on the backend and are only removed locally.
        databaseRepository.getAlbumsByIds(albumIds).mapNotNull { it.selfLink }.forEach {
            // blockingAwait rethrows a failed deletion here, so the catch below reports it. Albums
            // after it in the list are then not deleted on the backend.
            networkRepository.deleteAlbum(it, logger).blockingAwait()
        }
        // Runs only after every backend deletion succeeded, so a failure keeps the local albums.
        databaseRepository.deleteAlbumsByIds(albumIds)
        emitter.onComplete()
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}

/**
 * Declared on the companion so callers write OperationDeleteAlbums.create(...).
 */
fun OperationDeleteAlbums.Companion.create(
    albumIds: List<String>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationDeleteAlbums {
    logger.logV("Start creating an operation.")
    // An existing buffered operation wins, and the albumIds passed here are then ignored.
    return (operationBuffer[TAG] as? OperationDeleteAlbums)?.also {
        logger.logV("Operation already exist. Return an existing operation.")
    } ?: kotlin.run {
        // A CompletableSubject keeps its terminal event, so a caller that subscribes to
        // completable after the job ended still gets the result.
        val completionSubject = CompletableSubject.create()
        // Set by either terminal callback before it removes the buffer entry.
        val finished = AtomicBoolean(false)
        val disposable = Completable
            .create(DeleteAlbumsOrLinksOperation(logger, albumIds, databaseRepository, networkRepository, 0))
            .doOnDispose(AlbumFetchTask(operationBuffer, 0))
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    logger.logE("Operation failed.", it)
                    finished.set(true)
                    operationBuffer.remove(TAG)
                    completionSubject.onError(it)
                },
                onComplete = {
                    logger.logI("Operation succeeded.")
                    finished.set(true)
                    operationBuffer.remove(TAG)
                    completionSubject.onComplete()
                }
            )
        OperationDeleteAlbums(TAG, disposable, completionSubject).also {
            // The terminal callbacks set finished before they remove the entry. If the check below
            // reads false, their removal therefore comes after this put. If it reads true, the
            // two-argument remove takes out only this operation, not a newer one stored under the
            // same key.
            operationBuffer[TAG] = it
            // The operation may already have finished on the io thread before it was stored.
            if (finished.get()) operationBuffer.remove(TAG, it)
            logger.logV("Operation created.")
        }
    }
}
