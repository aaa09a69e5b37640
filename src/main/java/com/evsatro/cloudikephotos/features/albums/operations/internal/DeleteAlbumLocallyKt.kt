/*
 * Deletes one album from the local database as an operation run on the io scheduler and tracked in
 * a shared buffer keyed by album id. create returns the buffered operation for that album if there
 * is one. Otherwise it stores a new operation first and only then starts the task, so the entry
 * exists before any callback can remove it. The task's result is relayed into a CompletableSubject
 * for callers, and success, error and dispose each remove the entry.
 */
@file:JvmName("DeleteAlbumLocallyKt")

package com.evsatro.cloudikephotos.features.albums.operations.internal

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.disposables.SerialDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import io.reactivex.schedulers.Schedulers

fun removeOperationFromBuffer(
    operationId: String,
    operationBuffer: MutableMap<String, Feature.Operation>
) {
    operationBuffer.remove(operationId)
}

fun deleteAlbumLocallyTask(
    databaseRepository: AlbumsDatabaseRepository,
    albumId: String,
    emitter: CompletableEmitter
) {
    try {
        // Only an exception thrown by this call leads to onError; returning normally counts as
        // success.
        databaseRepository.deleteAlbumsByIds(listOf(albumId))
        emitter.onComplete()
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}

fun DeleteAlbumLocally.Companion.create(
    albumId: String,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): DeleteAlbumLocally {
    logger.logV("Start creating an operation.")
    // An operation for the same album that is still running is reused
    val operationId = TAG + albumId
    val operation = operationBuffer[operationId] as? DeleteAlbumLocally
    return if (operation == null) {
        val subject = CompletableSubject.create()
        // A SerialDisposable lets the operation be built and buffered before the subscription
        // exists. Disposing it later also disposes the subscription that is set into it.
        val disposable = SerialDisposable()
        val newOperation = DeleteAlbumLocally(
            id = operationId,
            disposable = disposable,
            completable = subject
        )
        operationBuffer[operationId] = newOperation
        disposable.set(Completable.create {
            deleteAlbumLocallyTask(databaseRepository, albumId, it)
        }.doOnDispose {
            removeOperationFromBuffer(operationId, operationBuffer)
        }.subscribeOn(Schedulers.io()).subscribeBy(
            onError = {
                logger.logE("Operation failed.", it)
                operationBuffer.remove(operationId)
                subject.onError(it)
            },
            onComplete = {
                logger.logI("Operation succeeded.")
                operationBuffer.remove(operationId)
                subject.onComplete()
            },
        ))
        logger.logV("Operation created.")
        newOperation
    } else {
        logger.logV("Operation already exist. Return an existing operation.")
        operation
    }
}
