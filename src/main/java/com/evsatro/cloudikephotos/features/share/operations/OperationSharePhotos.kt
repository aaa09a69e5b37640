/*
 * Shares a list of photos by putting them into a temporary album, creating a shared link for that
 * album on the backend, optionally adding collaborators, and saving the link metadata locally.
 * create keeps at most one running operation in the caller's operationBuffer under a fixed key,
 * and returns the buffered instance while it exists, so concurrent callers share one result. The
 * work runs on the io scheduler and feeds a SingleSubject, and the buffer entry is removed on
 * success, error or disposal. subscribeSharePhotos performs every step with blocking calls and
 * passes any thrown error to the emitter.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikecommon.exceptions.share.SharedLinkNotFoundException
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.Albums
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.database.data.SharedLinkMetaDto
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddingCollaboratorsResult
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkConfigurationBody
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

/**
 * Holds a running share operation: its buffer key, the disposable that cancels the work, the input
 * photos and the Single that delivers the result.
 */
data class OperationSharePhotos(
    override val id: String,
    override val disposable: Disposable,
    val photos: List<PhotoItem>,
    val single: Single<ShareOperationResult>
) : Feature.Operation {
    companion object {
        const val TAG = "SharePhotos"
    }
}

/**
 * Buffer key for the operation; because it is fixed, only one share-photos operation can be
 * buffered at a time, whatever photos are passed.
 */
private const val NAME = "SharePhotos"

fun OperationSharePhotos.Companion.create(
    photos: List<PhotoItem>,
    configuration: SharedLinkItem.Configuration,
    albumsFeature: Albums,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationSharePhotos {
    logger.logV("Start creating an operation")

    // An already buffered operation is returned even when this call's photos or configuration
    // differ; the new arguments are then ignored.
    return (operationBuffer[NAME] as? OperationSharePhotos)?.also {
        logger.logV("Operation already exist. Return an existing operation.")
    } ?: run {
        // A SingleSubject keeps its terminal event, so subscribers that arrive after the work has
        // finished still receive the result or error.
        val singleSubject: SingleSubject<ShareOperationResult> = SingleSubject.create()

        // Subscribing here starts the work at once on an io thread; the returned disposable
        // cancels it, and doOnDispose then drops the buffer entry.
        val disposable = sharePhotos(
            photos = photos,
            configuration = configuration,
            albums = albumsFeature,
            networkRepository = networkRepository,
            databaseRepository = databaseRepository,
            logger = logger
        ).doOnDispose { removeSharePhotosOperation(operationBuffer) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { throwable ->
                    logger.logE("Operation failed", throwable)
                    operationBuffer.remove(NAME)
                    singleSubject.onError(throwable)
                },
                onSuccess = {
                    logger.logI("Operation succeeded.")
                    operationBuffer.remove(NAME)
                    singleSubject.onSuccess(it)
                }
            )

        OperationSharePhotos(NAME, disposable, photos, singleSubject).also {
            operationBuffer[NAME] = it
            singleSubject.subscribeBy(onError = { operationBuffer.remove(NAME) }, onSuccess = { operationBuffer.remove(NAME) })
            logger.logV("Operation created")
        }
    }
}

/**
 * Removing the entry lets the next create call start a fresh operation instead of returning the
 * buffered one.
 */
fun removeSharePhotosOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(NAME)
}

/**
 * Builds a cold Single, so none of the share steps run until it is subscribed.
 */
private fun sharePhotos(
    photos: List<PhotoItem>,
    configuration: SharedLinkItem.Configuration,
    albums: Albums,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    logger: TargetLogger
): Single<ShareOperationResult> = Single.create { emitter ->
    subscribeSharePhotos(configuration, albums, photos, logger, databaseRepository, networkRepository, emitter)
}

/**
 * Runs the whole flow synchronously on the calling thread. The steps must stay in this order
 * because each needs the album id or link produced by the step before it.
 */
fun subscribeSharePhotos(
    configuration: SharedLinkItem.Configuration,
    albums: Albums,
    photos: List<PhotoItem>,
    logger: TargetLogger,
    databaseRepository: ShareDatabaseRepository,
    networkRepository: ShareNetworkRepository,
    emitter: SingleEmitter<ShareOperationResult>
) {
    try {
        logger.logI(
            "Start an operation\n" +
                    "   photo count - ${photos.size}\n" +
                    "   shared link configuration:\n" +
                    "       type - ${configuration.type}\n" +
                    "       password - ${configuration.password?.let { "***" }}\n" +
                    "       expires - '${configuration.expires}'\n" +
                    "       permission - ${configuration.permission?.name}\n" +
                    "       collaborator number - ${configuration.collaborators?.size ?: 0}"
        )
        // Runs before the album is created, so if it throws, nothing has been created or stored
        // yet.
        configuration.isValidForCreate(true)

        // The photos go into an unnamed TEMP album, and its id identifies the share in every later
        // network and database step.
        val simpleAlbumItem = albums.createAlbum(
            name = "",
            type = AlbumItem.AlbumType.TEMP,
            photos = photos
        ).single.blockingGetUnwrap()

        logger.logV("Getting album entity from database")
        // The album is read back from the local database because the link is created through its
        // stored setShareLink value; a missing row fails the operation.
        val albumEntity = databaseRepository.getAlbumById(simpleAlbumItem.id)
            ?: throw AlbumNotFoundException(simpleAlbumItem.id)

        // Blank password or expires strings become null. The password is sent only for
        // PASSWORD_PROTECTED links, so a password given with type LIST_OF_USERS is dropped.
        val body = SharedLinkConfigurationBody(
            accessType = configuration.type?.value,
            password = configuration.password
                ?.let { it.ifBlank { null } }
                ?.takeIf { configuration.type == SharedLinkItem.Type.PASSWORD_PROTECTED },
            expires = configuration.expires?.ifBlank { null },
            permission = configuration.permission?.value
        )

        val sharedLinkDto = networkRepository.forceCreateSharedLink(
            setShareLink = albumEntity.setShareLink!!,
            configuration = body,
            logger = logger
        ).blockingGetUnwrap()

        val addingResult: AddingCollaboratorsResult?

        val sharedLinkDtoActual =
            if (configuration.type == SharedLinkItem.Type.LIST_OF_USERS &&
                !configuration.collaborators.isNullOrEmpty()
            ) {
                addingResult = networkRepository.addCollaborators(
                    albumId = simpleAlbumItem.id,
                    collaborators = configuration.collaborators,
                    logger = logger
                ).blockingGetUnwrap()

                logger.logV("Getting actual sharedLink from backend")
                val selfLink = sharedLinkDto.links.self?.href
                    ?: throw SharedLinkNotFoundException("Self link not found!")

                networkRepository.getSharedLink(selfLink, logger).blockingGetUnwrap()
            } else {
                addingResult = null
                sharedLinkDto
            }

        // Stores this album's link, recording only the collaborators the backend accepted, or none
        // when no collaborators were added.
        databaseRepository.updateSharedLinks(
            replace = true,
            listOf(
                SharedLinkMetaDto(
                    albumId = simpleAlbumItem.id,
                    sharedLink = sharedLinkDtoActual,
                    collaborators = addingResult?.successfulCollaborators ?: emptyList()
                )
            ),
            logger
        )

        // When collaborators were added, the counts come from the adding result, so
        // invitationsSent equals the number accepted. Otherwise the result uses the first link
        // response and reports the configured collaborator count with zero invitations; for
        // example, a non-LIST_OF_USERS link with 2 collaborators reports total 2 and sent 0.
        val operationResult = addingResult
            ?.let {
                ShareOperationResult(
                    sharedLinkItem = sharedLinkDtoActual.toSharedLinkEntity(simpleAlbumItem.id)
                        .toSharedLinkItem(),
                    totalCollaboratorCount = it.totalCollaboratorCount,
                    invitationsSent = it.successfulCollaborators.size,
                    caughtExceptions = it.caughtExceptions
                )
            }
            ?: run {
                ShareOperationResult(
                    sharedLinkItem = sharedLinkDto.toSharedLinkEntity(simpleAlbumItem.id)
                        .toSharedLinkItem(),
                    totalCollaboratorCount = configuration.collaborators?.size ?: 0,
                    invitationsSent = 0,
                    caughtExceptions = emptyList()
                )
            }

        emitter.onSuccess(operationResult)

    } catch (e: Throwable) {
        // Catching Throwable turns every failure, including failures raised by blockingGetUnwrap,
        // into an error on the Single instead of an exception on the io thread.
        emitter.onError(e)
    }
}
