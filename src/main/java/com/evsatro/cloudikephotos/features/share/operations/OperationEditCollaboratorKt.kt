/*
 * Sends one collaborator's new permission to the server and stores the server's answer in the
 * local database, exposed as an RxJava operation kept in a shared buffer. create derives an id
 * from the collaborator id and returns an operation the buffer already holds under that id.
 * Otherwise it subscribes on the io scheduler to a Single that calls editCollaboratorOnBackend and
 * forwards the outcome into a SingleSubject carried by the returned OperationEditCollaborator. The
 * buffer entry is removed on success, error or disposal, so a later call with the same id starts a
 * new request.
 */
@file:JvmName("OperationEditCollaboratorKt")

package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikecommon.exceptions.share.CollaboratorNotFoundException
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.data.CollaboratorItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.data.EditCollaboratorDto
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.SingleSubject
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * Drops the buffer entry kept under the bare operation prefix.
 */
fun removeEditCollaboratorOperation(
    operationBuffer: MutableMap<String, Feature.Operation>,
) {
    operationBuffer.remove("EditCollaborator")
}

/**
 * Removes the entry under the full per-collaborator id built in create, for example
 * "EditCollaborator42" for collaborator id 42.
 */
private fun removeEditCollaboratorOperation(
    operationBuffer: MutableMap<String, Feature.Operation>,
    operationId: String,
) {
    operationBuffer.remove(operationId)
}

/**
 * Does all its work with blocking calls on the calling thread, which create places on the io
 * scheduler. It loads the collaborator, sends its selfLink with the new permission, then writes
 * the server's answer back under the collaborator's album. Any throwable is passed to
 * emitter.onError instead of escaping, whether it comes from a missing row, a null selfLink or a
 * failed request.
 */
fun TargetLogger.editCollaboratorOnBackend(
    shareDatabaseRepository: ShareDatabaseRepository,
    collaboratorId: String,
    permission: SharedLinkItem.Permission,
    shareNetworkRepository: ShareNetworkRepository,
    emitter: SingleEmitter<CollaboratorItem>,
) = try {
    logV("Start operation.")
    val collaborator =
        shareDatabaseRepository.getCollaboratorById(collaboratorId) ?: throw CollaboratorNotFoundException(
            "Collaborator with id - '$collaboratorId' was not found in the database."
        )
    logV("Edit collaborator on the backend. Collaborator - $collaborator")
    val data = listOf(
        EditCollaboratorDto(
            selfLink = collaborator.selfLink!!,
            permission = permission,
        )
    )
    // The request carries exactly one entry, so only the first element of the response is read.
    val editedCollaboratorDto =
        shareNetworkRepository.editCollaborators(data, this).blockingGetUnwrap().get(0)
    val collaboratorItem =
        shareDatabaseRepository.updateCollaboratorAndGet(collaborator.albumId, editedCollaboratorDto)
            ?: throw CollaboratorNotFoundException(
                "Collaborator with id - '$collaboratorId' was not found in the database after update."
            )
    emitter.onSuccess(collaboratorItem)
} catch (t: Throwable) {
    emitter.onError(t)
}

fun OperationEditCollaborator.Companion.create(
    collaboratorId: String,
    permission: SharedLinkItem.Permission,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationEditCollaborator = with(logger) {
    logV("Start creating an operation.")
    val operationId = "EditCollaborator$collaboratorId"
    (operationBuffer[operationId] as? OperationEditCollaborator)?.also {
        logV("Operation already exist. Return an existing operation.")
    } ?: run {
        // A SingleSubject keeps its outcome, so callers that subscribe to the operation's single
        // after it has finished still receive the item or the error.
        val collaboratorSingle = SingleSubject.create<CollaboratorItem>()

        // Disposing the returned disposable before completion triggers doOnDispose, which also
        // drops the buffer entry. The success and error paths drop it themselves before completing
        // the subject.
        Single.create<CollaboratorItem> { emitter ->
            editCollaboratorOnBackend(
                databaseRepository,
                collaboratorId,
                permission,
                networkRepository,
                emitter,
            )
        }.doOnDispose { removeEditCollaboratorOperation(operationBuffer, operationId) }.subscribeOn(Schedulers.io()).subscribeBy(
            onError = {
                logE("Operation failed.", it)
                removeEditCollaboratorOperation(operationBuffer, operationId)
                collaboratorSingle.onError(it)
            },
            onSuccess = {
                logV("Operation completed.")
                removeEditCollaboratorOperation(operationBuffer, operationId)
                collaboratorSingle.onSuccess(it)
            },
        ).let {
            OperationEditCollaborator(
                id = operationId,
                disposable = it,
                single = collaboratorSingle,
            ).also { operation ->
                // The operation may already have finished on the io thread before it was stored.
                if (!it.isDisposed) operationBuffer[operationId] = operation
                logV("Operation created.")
            }
        }
    }
}
