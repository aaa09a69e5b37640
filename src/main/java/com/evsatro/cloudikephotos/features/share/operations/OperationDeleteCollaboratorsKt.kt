/*
 * Deletes collaborators on the backend and then in the local database as one background
 * Completable, tracked in an operation buffer under a fixed tag. create returns any buffered
 * operation; otherwise it subscribes at once on the io scheduler, stores the new operation and
 * drops the entry when the work ends or is disposed. Callers wait on the operation's
 * CompletableSubject, not the disposable.
 */
@file:JvmName("OperationDeleteCollaboratorsKt")

package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.schedulers.Schedulers

fun MutableMap<String, Feature.Operation>.removeCollaboratorsOperation() {
    remove(OperationDeleteCollaborators.TAG)
}

/**
 * Runs on the io thread and blocks until the backend delete finishes, so the database rows are
 * removed only after it succeeds. Any throw from either step goes to the emitter instead of
 * escaping.
 */
fun runDeleteCollaborators(
    logger: TargetLogger,
    collaboratorIds: List<String>,
    databaseRepository: ShareDatabaseRepository,
    networkRepository: ShareNetworkRepository,
    emitter: CompletableEmitter,
) {
    try {
        logger.logV("Start operation. Collaborators for delete - ${collaboratorIds.size}")

        val collaborators = databaseRepository.getCollaboratorsByIds(collaboratorIds)
        // Collaborators with a null selfLink are left out of the backend call but are still
        // deleted locally below.
        networkRepository.deleteCollaborators(
            collaborators
                .mapNotNull { it.selfLink },
            logger
        )
            .blockingAwait()
        logger.logV("Deleting collaborators")
        databaseRepository.deleteCollaboratorsByIds(collaboratorIds)
        emitter.onComplete()
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}

fun OperationDeleteCollaborators.Companion.create(
    collaboratorIds: List<String>,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationDeleteCollaborators {
    logger.logV("Start creating an operation.")

    // Reuse is by tag alone, so a buffered operation keeps its own collaborator ids and the new
    // list is ignored.
    return (operationBuffer[TAG] as? OperationDeleteCollaborators)?.also {
        logger.logV("Operation already exist. Return an existing operation.")
    } ?: kotlin.run {
        val completionSubject = CompletableSubject.create()
        val disposable = Completable
            .create { emitter ->
                runDeleteCollaborators(logger, collaboratorIds, databaseRepository, networkRepository, emitter)
            }
            .doOnDispose { operationBuffer.removeCollaboratorsOperation() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { e ->
                    logger.logE("Operation failed.", e)
                    completionSubject.onError(e)
                    operationBuffer.remove(TAG)
                },
                onComplete = {
                    logger.logV("Operation completed.")
                    completionSubject.onComplete()
                    operationBuffer.remove(TAG)
                }
            )

        OperationDeleteCollaborators(TAG, disposable, collaboratorIds, completionSubject).also {
            operationBuffer[TAG] = it
            // The io thread may finish before the entry is stored, so the callback's remove runs
            // too early; this takes out the stale entry.
            if (completionSubject.hasComplete() || completionSubject.hasThrowable()) {
                operationBuffer.remove(TAG)
            }
            logger.logV("Operation created.")
        }
    }
}
