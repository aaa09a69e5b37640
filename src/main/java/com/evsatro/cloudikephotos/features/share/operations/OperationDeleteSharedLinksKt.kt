/*
 * Deletes the shared links of a set of album ids, first on the backend and then in the database,
 * on the io scheduler. The work is registered in an operation buffer under a fixed tag, so repeat
 * calls get the same operation. The terminal callbacks set a finished flag, clear the buffer entry
 * and then signal the CompletableSubject that callers wait on. Disposing also clears the entry.
 */
@file:JvmName("OperationDeleteSharedLinksKt")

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
import java.util.concurrent.atomic.AtomicBoolean

fun MutableMap<String, Feature.Operation>.removeSharedLinksOperation() {
    this.remove(OperationDeleteSharedLinks.TAG)
}

/**
 * Looks up links by album id, sends their non-null selfLinks to the backend and blocks on that
 * call, then deletes the rows by album id. Any failure is passed to the emitter, and the database
 * is left untouched if the backend call throws.
 */
fun runDeleteSharedLinks(
    logger: TargetLogger,
    albumIds: List<String>,
    databaseRepository: ShareDatabaseRepository,
    networkRepository: ShareNetworkRepository,
    emitter: CompletableEmitter,
) {
    try {
        logger.logV("Start operation. Shared links - ${albumIds.size}")

        val links = databaseRepository.getSharedLinksByAlbumIds(albumIds)
        // Delete shared links on the backend.
        logger.logV("Delete shared links on the backend.")
        networkRepository.deleteSharedLinks(links.mapNotNull { it.selfLink }, logger).blockingAwait()
        // Delete shared links in the database.
        logger.logV("Deleting shared link the in database.")
        databaseRepository.deleteSharedLinksByAlbumIds(albumIds)
        emitter.onComplete()
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}

fun OperationDeleteSharedLinks.Companion.create(
    albumIds: List<String>,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationDeleteSharedLinks {
    logger.logV("Start creating an operation.")
    // An existing buffered operation is returned as is, even if it was started for other album
    // ids.
    return (operationBuffer[TAG] as? OperationDeleteSharedLinks)?.also {
        logger.logV("Operation already exist. Return an existing operation.")
    } ?: kotlin.run {
        logger.logV("Start creating an operation. Shared link count - ${albumIds.size}")
        val completionSubject = CompletableSubject.create()
        // Set by the terminal callbacks, which can run on the io thread before the operation is
        // put in the buffer below.
        val finished = AtomicBoolean(false)
        val disposable = Completable
            .create {
                runDeleteSharedLinks(
                    logger = logger,
                    albumIds = albumIds,
                    networkRepository = networkRepository,
                    databaseRepository = databaseRepository,
                    emitter = it
                )
            }.doOnDispose { operationBuffer.removeSharedLinksOperation() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    logger.logE("Operation failed.", it)
                    finished.set(true)
                    operationBuffer.remove(TAG)
                    completionSubject.onError(it)
                },
                onComplete = {
                    logger.logV("Operation completed.")
                    finished.set(true)
                    operationBuffer.remove(TAG)
                    completionSubject.onComplete()
                }
            )

        OperationDeleteSharedLinks(TAG, disposable, completionSubject).also {
            operationBuffer[TAG] = it
            // If the work already ended, the callback's removal ran before this insert, so the
            // entry is taken out again. The identity check leaves any other operation stored under
            // the tag alone.
            if (finished.get() && operationBuffer[TAG] === it) operationBuffer.remove(TAG)
            logger.logV("Operation created.")
        }
    }
}
