/*
 * Runs the sharing of one album as a background operation and caches it in a shared buffer under
 * the key "ShareAlbum". create() returns the buffered operation if one is pending, or builds a
 * Single from shareAlbum, subscribes it on the io scheduler and forwards its outcome into a
 * SingleSubject that callers read as the operation's single. shareAlbumSubscribe does the blocking
 * work: it validates the configuration, loads the album from the database, force-creates the link
 * over the network, optionally adds collaborators and re-reads the link, stores the link meta and
 * emits a ShareOperationResult. The buffer entry is removed on success, on error and on dispose.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikecommon.exceptions.share.SharedLinkNotFoundException
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.database.data.SharedLinkMetaDto
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkConfigurationBody
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

/**
 * Holds a running share request; single is the subject fed by the subscription, and disposing
 * disposable cancels the work and frees the buffer key.
 */
data class OperationShareAlbum(
    override val id: String,
    override val disposable: Disposable,

    val albumId: String,
    val single: Single<ShareOperationResult>,
) : Feature.Operation {
    companion object {
        /**
         * Equals the literal key used for the operation buffer below.
         */
        const val TAG = "ShareAlbum"
    }
}

internal fun OperationShareAlbum.Companion.create(
    albumId: String,
    configuration: SharedLinkItem.Configuration,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationShareAlbum {
    logger.logV("Start creating an operation")

    // The key does not include albumId, so while any share is pending, a call for a different
    // album gets the pending operation of the first album.
    val operation = operationBuffer["ShareAlbum"]
    if (operation is OperationShareAlbum) {
        logger.logV("Operation already exist. Return an existing operation.")
        return operation
    }

    // The subject keeps the final value or error, so callers who subscribe after completion still
    // receive it without restarting the work.
    val subject = SingleSubject.create<ShareOperationResult>()
    val task = shareAlbum(
        albumId, configuration, networkRepository, databaseRepository, logger
    )
    // doOnDispose frees the buffer key when the caller cancels, since neither the success nor the
    // error callback runs then.
    val disposable = task
        // Drop the cached operation when the subscription is disposed
        .doOnDispose { removeOperation(operationBuffer) }
        .subscribeOn(Schedulers.io())
        .subscribeBy(
            onError = {
                logger.logE("Operation failed", it)
                subject.onError(it)
                operationBuffer.remove("ShareAlbum")
            },
            onSuccess = {
                logger.logI("Operation succeeded")
                subject.onSuccess(it)
                operationBuffer.remove("ShareAlbum")
            }
        )

    return OperationShareAlbum("ShareAlbum", disposable, albumId, subject).also {
        operationBuffer["ShareAlbum"] = it
        // The io task may finish before the put above; its callbacks then removed nothing, so a
        // finished operation is dropped here rather than returned as pending to later callers.
        if (subject.hasValue() || subject.hasThrowable()) operationBuffer.remove("ShareAlbum")
        logger.logV("Operation created")
    }
}

fun removeOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove("ShareAlbum")
}

private fun shareAlbum(
    albumId: String,
    configuration: SharedLinkItem.Configuration,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    logger: TargetLogger
): Single<ShareOperationResult> {
    return Single.create<ShareOperationResult> { emitter ->
        shareAlbumSubscribe(configuration, logger, databaseRepository, albumId, networkRepository, emitter)
    }
}

/**
 * Runs on the io thread and blocks on every network call; any throwable, including from the null
 * assertion and the unwrapping calls, is caught at the end and emitted as the error.
 */
fun shareAlbumSubscribe(
    configuration: SharedLinkItem.Configuration,
    logger: TargetLogger,
    databaseRepository: ShareDatabaseRepository,
    albumId: String,
    networkRepository: ShareNetworkRepository,
    emitter: SingleEmitter<ShareOperationResult>
) {
        try {
            logger.logI(
                "Start an operation\n   album id - '$albumId'" +
                        "\n   shared link configuration:\n       type - ${configuration.type}" +
                        "\n       password - ${configuration.password?.let { "***" }}" +
                        "\n       expires - '${configuration.expires}'" +
                        "\n       permission - ${configuration.permission?.name}" +
                        "\n       collaborator number - ${configuration.collaborators?.size ?: 0}\n "
            )

            configuration.isValidForCreate(true)

            logger.logV("Getting album entity from database")
            // A missing album ends the operation with AlbumNotFoundException before any network
            // call is made.
            val album = databaseRepository.getAlbumById(albumId) ?: run {
                throw AlbumNotFoundException(albumId)
            }

            val type = configuration.type?.let { configuration.type?.value }
            val body = SharedLinkConfigurationBody(
                type,
                configuration.password.takeIf {
                    !it.isNullOrBlank() && configuration.type == SharedLinkItem.Type.PASSWORD_PROTECTED
                },
                configuration.expires.takeIf { !it.isNullOrBlank() },
                configuration.permission?.value
            )

            logger.logV("Force create shared link for album")
            val sharedLinkDto = networkRepository
                .forceCreateSharedLink(album.setShareLink!!, body, logger)
                .blockingGetUnwrap()
            var resultLinkDto = sharedLinkDto
            // Pairs the meta to store with the collaborator result; the result is null when no
            // collaborators were added.
            val sharedLinkMeta = if (
                configuration.type == SharedLinkItem.Type.LIST_OF_USERS &&
                !configuration.collaborators.isNullOrEmpty()
            ) {
                val result = networkRepository
                    .addCollaborators(albumId, configuration.collaborators, logger)
                    .blockingGetUnwrap()
                logger.logV("Getting actual sharedLink from backend")
                // After collaborators are added, the link is read again by its self href; this
                // copy replaces the created one in the stored meta and the returned item, and a
                // missing href fails with SharedLinkNotFoundException.
                val actual =
                    sharedLinkDto.links.self?.href?.let {
                        networkRepository
                            .getSharedLink(it, logger)
                            .blockingGetUnwrap()
                    } ?: throw SharedLinkNotFoundException("Self link not found!")
                resultLinkDto = actual
                SharedLinkMetaDto(albumId, actual, result.successfulCollaborators) to result
            } else {
                SharedLinkMetaDto(albumId, sharedLinkDto, emptyList()) to null
            }

            // Only the added collaborators are passed, so the album's earlier ones are kept.
            databaseRepository.updateSharedLinks(
                false,
                listOf(sharedLinkMeta.first),
                logger
            )

            // Without the add step, the total is the number of configured collaborators and the
            // successful count is 0; for example, a non-LIST_OF_USERS link with 3 collaborators
            // reports 3 and 0.
            emitter.onSuccess(
                sharedLinkMeta.second?.let {
                    ShareOperationResult(
                        resultLinkDto.toSharedLinkEntity(albumId).toSharedLinkItem(),
                        it.totalCollaboratorCount,
                        it.successfulCollaborators.size,
                        it.caughtExceptions
                    )
                } ?: ShareOperationResult(
                    sharedLinkDto.toSharedLinkEntity(albumId).toSharedLinkItem(),
                    configuration.collaborators?.size ?: 0,
                    0,
                    emptyList()
                )
            )
        } catch (e: Throwable) {
            // Reaches the onError callback in create, which logs it, forwards it to the subject
            // and removes the buffer entry.
            emitter.onError(e)
        }
}
