/*
 * Runs a one-shot background job that fetches an album's collaborators from the network repository
 * and writes them to the database, exposed as a shareable operation. create first looks in the
 * shared operation buffer and returns any pending operation stored under the fixed key, so
 * concurrent callers share one job. Otherwise it subscribes runFetchCollaborators on the io
 * scheduler and mirrors the outcome into a CompletableSubject that callers observe. The buffer
 * entry is removed on completion, on error or on disposal.
 */
@file:JvmName("OperationFetchCollaboratorsKt")

package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject

fun OperationFetchCollaborators.Companion.create(
    albumId: String,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationFetchCollaborators {
    // The key does not include albumId, so while a fetch is pending, a call for another album gets
    // that same operation back. For example, a call for album "b" would receive the operation
    // started for "a".
    val operationFetchCollaborators =
        operationBuffer["FetchCollaborators"] as? OperationFetchCollaborators
    if (operationFetchCollaborators != null) {
        logger.logV("Operation already exist. Return an existing operation.")
        return operationFetchCollaborators
    }
    // The subject lets callers subscribe after the work has started and still receive its
    // completion or error. This matters because the work is subscribed here, not by the callers.
    val completableSubject = CompletableSubject.create()
    val disposable = Completable.create { emitter ->
        runFetchCollaborators(logger, networkRepository, albumId, databaseRepository, emitter)
    }
        // Drop the buffered operation when it is disposed
        .doOnDispose { removeFetchCollaboratorsOperation(operationBuffer) }
        .subscribeOn(Schedulers.io())
        .subscribeBy(
            onError = {
                logger.logE("Operation failed", it)
                completableSubject.onError(it)
                operationBuffer.remove("FetchCollaborators")
            },
            onComplete = {
                logger.logI("Operation succeeded")
                completableSubject.onComplete()
                operationBuffer.remove("FetchCollaborators")
            }
        )

    val operation = OperationFetchCollaborators(
        id = "FetchCollaborators",
        disposable = disposable,
        completable = completableSubject
    )
    operationBuffer["FetchCollaborators"] = operation
    logger.logV("Operation created")
    return operation
}

fun removeFetchCollaboratorsOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove("FetchCollaborators")
}

fun runFetchCollaborators(
    logger: TargetLogger,
    networkRepository: ShareNetworkRepository,
    albumId: String,
    databaseRepository: ShareDatabaseRepository,
    emitter: CompletableEmitter,
) {
    // Any failure from the network call, the mapping or the database write is caught and sent to
    // the emitter as an error. The subscriber's onError path then logs it and clears the buffer
    // entry.
    try {
        //Start an operation
        logger.logI("Start an operation")
        val dto = networkRepository.getCollaborators(albumId, logger).blockingGetUnwrap()

        //Save collaborators in the database
        logger.logI("Save collaborators in the database")
        val entity = dto.map { it.toCollaboratorEntity(albumId) }
        databaseRepository.updateCollaborators(entity)

        emitter.onComplete()
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}
