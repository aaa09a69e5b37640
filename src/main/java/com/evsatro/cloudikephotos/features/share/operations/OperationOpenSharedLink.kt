/*
 * Opens an album from a shared link id, authorizing with a password when the link needs one, then
 * stores the album locally and returns it as an AlbumItem. create returns any operation buffered
 * under "OpenSharedLink"; otherwise it subscribes the work on the io scheduler and mirrors the
 * result into a SingleSubject. The work runs loadSharedAlbum, which calls authorizeSharedLink
 * through requestSharedAlbumFromBackend to resolve the album and whether the current user owns it.
 * It then fetches the album's content and shared-link details and writes everything through the
 * albums database repository.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikecommon.exceptions.WrongPasswordException
import com.evsatro.cloudikecommon.exceptions.share.SharedLinkExpiredException
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.exceptions.NotInTheCollaboratorListException
import com.evsatro.cloudikephotos.features.share.exceptions.PasswordRequiredException
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.security.spec.InvalidParameterSpecException
import retrofit2.HttpException

/**
 * Holds a running open-shared-link task: its buffer id, the disposable that cancels it, and the
 * Single that delivers the stored album. TAG names the buffer key.
 */
data class OperationOpenSharedLink(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<AlbumItem>,
) : Feature.Operation {
    companion object {
        const val TAG = "OpenSharedLink"
    }
}

internal fun OperationOpenSharedLink.Companion.create(
    sharedLinkId: String,
    password: String? = null,
    networkRepository: ShareNetworkRepository,
    albumsNetworkRepository: AlbumsNetworkRepository,
    albumsDatabaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationOpenSharedLink {
    logger.logV("Start creating an operation")
    // The lookup ignores sharedLinkId and password. While one open is pending, a call for a
    // different link or with a new password gets the pending operation back.
    var operation = operationBuffer["OpenSharedLink"] as? OperationOpenSharedLink
    if (operation == null) {
        val subject = SingleSubject.create<AlbumItem>()

        val task = openSharedLink(
            sharedLinkId,
            password,
            networkRepository,
            albumsNetworkRepository,
            albumsDatabaseRepository,
            logger,
        )
        // Disposing the returned operation's disposable triggers doOnDispose, which clears the
        // buffer entry. In that case the subject receives neither success nor error.
        val disposable = task.doOnDispose { removeSharedLinkFromBuffer(operationBuffer) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { throwable ->
                    logger.logE("Operation failed.", throwable)
                    operationBuffer.remove("OpenSharedLink")
                    subject.onError(throwable)
                },
                onSuccess = { albumItem ->
                    logger.logI("Operation succeeded.")
                    operationBuffer.remove("OpenSharedLink")
                    subject.onSuccess(albumItem)
                },
            )

        operation = OperationOpenSharedLink("OpenSharedLink", disposable, subject)
        // The operation may already have finished on the io thread before it was stored.
        if (!disposable.isDisposed) operationBuffer["OpenSharedLink"] = operation
        logger.logI("Operation created.")
    } else {
        logger.logV("Operation already exist. Return an existing operation.")
    }

    return operation
}

fun removeSharedLinkFromBuffer(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove("OpenSharedLink")
}

private fun openSharedLink(
    sharedLinkId: String,
    password: String? = null,
    networkRepository: ShareNetworkRepository,
    albumsNetworkRepository: AlbumsNetworkRepository,
    albumsDatabaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger,
): Single<AlbumItem> = Single.create { emitter ->
    loadSharedAlbum(
        logger, albumsDatabaseRepository, networkRepository, sharedLinkId, albumsNetworkRepository, password, emitter
    )
}

/**
 * Pairs the resolved album with whether the current user owns it, as derived from the shared link
 * metadata.
 */
internal data class IsMyOwnAlbumDto(
    val isMyOwn: Boolean,
    val albumDto: AlbumDto,
)

/**
 * Wraps authorizeSharedLink in a Single so it can be run again from inside itself after a password
 * has been exchanged for a token.
 */
private fun requestSharedAlbumFromBackend(
    sharedLinkId: String,
    password: String?,
    networkRepository: ShareNetworkRepository,
    albumsNetworkRepository: AlbumsNetworkRepository,
    logger: TargetLogger,
): Single<IsMyOwnAlbumDto> = Single.create { emitter ->
    authorizeSharedLink(networkRepository, sharedLinkId, logger, albumsNetworkRepository, password, emitter)
}

/**
 * Reads the shared link metadata, picks the album link that fits the access type, and emits the
 * album with an ownership flag. Ownership starts as whether a myResource link is present, and
 * myResource is preferred over notMyResource when both exist. A response whose only link is a
 * token link, with both resource links null, means access is not yet granted. That is an error for
 * public and user-list links, and the trigger for password authorization on protected ones.
 */
internal fun authorizeSharedLink(
    networkRepository: ShareNetworkRepository,
    sharedLinkId: String,
    logger: TargetLogger,
    albumsNetworkRepository: AlbumsNetworkRepository,
    password: String?,
    emitter: SingleEmitter<IsMyOwnAlbumDto>,
) {
    try {
        val sharedLinkMeta = networkRepository.getSharedLinkMeta(sharedLinkId, logger)
            .blockingGetUnwrap()

        logger.logV("Shared link authorization. Shared link meta - $sharedLinkMeta")

        // An accessType that matches no SharedLinkItem.Type makes first throw
        // NoSuchElementException, which the outer catch emits as the error.
        SharedLinkItem.Type.values()
            .first { it.value == sharedLinkMeta.accessType }
            .let {
                val allLinksAreEmpty =
                    sharedLinkMeta.links.myResource == null && sharedLinkMeta.links.notMyResource == null
                val authTokenLink = sharedLinkMeta.links.tokens

                var isLoggedUserOwner = sharedLinkMeta.links.myResource != null

                val albumDto = when (it) {
                    SharedLinkItem.Type.PUBLIC -> {
                        if (authTokenLink != null && allLinksAreEmpty) {
                            throw InvalidParameterSpecException("Incorrect parameters configuration from the backend! $sharedLinkMeta")
                        } else {
                            (sharedLinkMeta.links.myResource ?: sharedLinkMeta.links.notMyResource)
                                ?.let {
                                    albumsNetworkRepository.getAlbumBySelfLink(it.href, 1, logger)
                                        .blockingGetUnwrap()
                                }
                                ?: throw InvalidParameterSpecException("Incorrect parameters configuration from the backend! $sharedLinkMeta")
                        }
                    }
                    // Example: a protected link answering with only a tokens link fails with
                    // PasswordRequiredException when called with password null, and with
                    // IllegalArgumentException when called with "   ". With a non-blank password
                    // it requests a token and then reads the metadata again.
                    SharedLinkItem.Type.PASSWORD_PROTECTED -> {
                        if (authTokenLink != null && allLinksAreEmpty) {
                            if (password == null) {
                                throw PasswordRequiredException("Password must not be null when access type of shared link is `${sharedLinkMeta.accessType}`! Password - '$password'")
                            }

                            if (password!!.isBlank()) {
                                throw IllegalArgumentException("Invalid password format. The password must not be empty and must contain some characters other than a space! Password - '$password'")
                            }

                            try {
                                networkRepository.getJwtToken(
                                    authTokenLink.href,
                                    password!!,
                                    logger,
                                ).blockingGetUnwrap()
                            } catch (e: HttpException) {
                                // An HTTP 400 from the token request is reported as
                                // WrongPasswordException; other HTTP errors pass through
                                // unchanged.
                                if (e.code() == 400) {
                                    throw WrongPasswordException()
                                } else throw e
                            }

                            // Authorized now, so the album links can be requested again
                            requestSharedAlbumFromBackend(
                                sharedLinkId, password, networkRepository, albumsNetworkRepository, logger
                            )
                                .blockingGet()
                                .let {
                                    // Ownership is taken from the second pass, because the first
                                    // pass saw no resource links and so had set it to false.
                                    isLoggedUserOwner = it.isMyOwn
                                    it.albumDto
                                }
                        } else {
                            (sharedLinkMeta.links.myResource ?: sharedLinkMeta.links.notMyResource)
                                ?.let {
                                    albumsNetworkRepository.getAlbumBySelfLink(it.href, 1, logger)
                                        .blockingGetUnwrap()
                                }
                                ?: throw InvalidParameterSpecException("Incorrect parameters configuration from the backend! $sharedLinkMeta")
                        }
                    }
                    // For user lists, having no resource links and no token link means the current
                    // user is not among the allowed users.
                    SharedLinkItem.Type.LIST_OF_USERS -> {
                        if (authTokenLink != null && allLinksAreEmpty) {
                            throw InvalidParameterSpecException("Incorrect parameters configuration from the backend! $sharedLinkMeta")
                        } else if (sharedLinkMeta.links.myResource == null && sharedLinkMeta.links.notMyResource == null) {
                            throw NotInTheCollaboratorListException("User not in the list! $sharedLinkMeta")
                        } else {
                            (sharedLinkMeta.links.myResource ?: sharedLinkMeta.links.notMyResource)
                                ?.let {
                                    albumsNetworkRepository.getAlbumBySelfLink(it.href, 1, logger)
                                        .blockingGetUnwrap()
                                }
                                ?: throw InvalidParameterSpecException("Incorrect parameters configuration from the backend! $sharedLinkMeta")
                        }
                    }
                }

                emitter.onSuccess(
                    IsMyOwnAlbumDto(isLoggedUserOwner, albumDto)
                )
            }
    } catch (e: Throwable) {
        // A 404 from any call in this function, including the metadata request, is reported as
        // SharedLinkExpiredException. Every other failure is emitted as thrown.
        if (e is HttpException && e.code() == 404) {
            emitter.onError(SharedLinkExpiredException())
            return
        }

        emitter.onError(e)
    }
}

/**
 * Builds and stores the full album behind a shared link. It resolves the album through
 * requestSharedAlbumFromBackend, then fetches the content list and shared-link details only when
 * the album DTO carries the matching links. A missing items link gives an empty content list, and
 * a missing share link gives null share info.
 */
internal fun loadSharedAlbum(
    logger: TargetLogger,
    albumsDatabaseRepository: AlbumsDatabaseRepository,
    networkRepository: ShareNetworkRepository,
    sharedLinkId: String,
    albumsNetworkRepository: AlbumsNetworkRepository,
    password: String?,
    emitter: SingleEmitter<AlbumItem>,
) {
    try {
        logger.logI("Start an operation")

        val result = requestSharedAlbumFromBackend(
            sharedLinkId, password, networkRepository, albumsNetworkRepository, logger
        )
            .blockingGetUnwrap()

        val albumDto = result.albumDto
        // The stored album, if any, supplies isMyOwn below. An album that has not been stored yet
        // takes its ownership from the backend result.
        val inDatabaseAlbum = albumsDatabaseRepository.getAlbumById(albumDto.id)
        val albumContent = albumDto.links?.items?.href
            ?.let {
                albumsNetworkRepository.getAlbumContent(it, logger)
                    .blockingGetUnwrap()
            }
            ?: emptyList()

        val sharedLinkInfo = albumDto.embedded?.share?.links?.self?.href
            ?.let {
                networkRepository.getSharedLink(it, logger)
                    .blockingGetUnwrap()
            }

        // Cover and content entries are tagged with their status and joined as content, then
        // cover. An item present in both lists therefore appears twice, once per status.
        val cover = albumDto.coverMediaItems.map {
            AlbumMediaWithStatus(it, PhotoToAlbumEntity.Status.COVER)
        }
        val content = albumContent.map {
            AlbumMediaWithStatus(it, PhotoToAlbumEntity.Status.CONTENT)
        }

        val meta = AlbumMetaDto(
            inDatabaseAlbum?.isMyOwn ?: result.isMyOwn,
            albumDto,
            content + cover,
            sharedLinkInfo,
        )

        // Subscribers receive the stored album returned by updateAlbum, not one built directly
        // from the DTO.
        val albumItem = albumsDatabaseRepository.updateAlbum(
            meta,
            AlbumUpdateMode.OVERWRITE_UPDATED,
            AlbumContentUpdateMode.FULL,
            true,
            logger,
        )
            .blockingGetUnwrap()

        emitter.onSuccess(albumItem)
    } catch (e: Throwable) {
        // Any failure, including the authorization errors, ends the Single with that error, so
        // create's onError logs it and clears the buffer entry.
        emitter.onError(e)
    }
}
