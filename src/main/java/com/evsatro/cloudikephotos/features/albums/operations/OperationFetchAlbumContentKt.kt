/*
 * Builds and runs the album-content fetch: create returns the operation already stored under
 * OperationFetchAlbumContent.TAG or starts a new one, registers it in the shared buffer and
 * removes it when it ends. The work lives in runFetchAlbumContent, which fetchAlbumContent wraps
 * lazily in a Completable that create subscribes on the IO scheduler. It loads the album row,
 * fetches metadata and items from the network, tags each item as cover or content, and writes the
 * result to the database. Callers wait on a CompletableSubject that relays the subscription's
 * terminal event.
 */
@file:JvmName("OperationFetchAlbumContentKt")

package com.evsatro.cloudikephotos.features.albums.operations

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
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject

/**
 * Removes whatever entry sits under the TAG key, not one particular instance; calling it again
 * after removal has no further effect.
 */
fun removeFetchAlbumContentOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(OperationFetchAlbumContent.TAG)
}

/**
 * Blocks on each network and database call in turn, so it must run off the main thread, which
 * create arranges with Schedulers.io(). Every failure, including a missing album row or a null
 * selfLink or items href hitting !!, is caught and ends in emitter.onError.
 */
fun runFetchAlbumContent(
    logger: TargetLogger,
    databaseRepository: AlbumsDatabaseRepository,
    albumId: String,
    networkRepository: AlbumsNetworkRepository,
    emitter: CompletableEmitter
) {
    try {
        logger.logI("Start an operation.")

        databaseRepository.getAlbumById(albumId)?.let { albumEntity ->
            logger.logI("Get album from backend.")
            val albumDto: AlbumDto =
                networkRepository.getAlbumBySelfLink(
                    albumEntity.selfLink!!,
                    albumEntity.requiredCoversCount,
                    logger
                ).blockingGetUnwrap()

            // Ids of the covers the backend returned, used below to tag each content item; for
            // example covers [a] with content [a, b] give a as COVER and b as CONTENT.
            val coverIds = albumDto.coverMediaItems.map { cover -> cover.id }

            val content =
                networkRepository.getAlbumContent(albumDto.links?.items?.href!!, logger)
                    .blockingGetUnwrap()

            databaseRepository.updateAlbum(
                AlbumMetaDto(
                    isMyOwn = albumEntity.isMyOwn,
                    album = albumDto,
                    content = content.map { media ->
                        AlbumMediaWithStatus(
                            mediaItem = media,
                            status = if (coverIds.contains(media.id)) {
                                PhotoToAlbumEntity.Status.COVER
                            } else {
                                PhotoToAlbumEntity.Status.CONTENT
                            }
                        )
                    },
                    null
                ),
                AlbumUpdateMode.OVERWRITE_UPDATED,
                AlbumContentUpdateMode.FULL,
                false,
                logger
            ).blockingGetUnwrap()

            // Signalled only after the database write has finished, so subscribers see the updated
            // album.
            emitter.onComplete()
        } ?: throw AlbumNotFoundException(albumId)
    } catch (t: Throwable) {
        emitter.onError(t)
    }
}

/**
 * Lazy: nothing runs until the Completable is subscribed, which create does on the IO scheduler.
 */
private fun fetchAlbumContent(
    albumId: String, networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger
): Completable = Completable.create { emitter ->
    runFetchAlbumContent(logger, databaseRepository, albumId, networkRepository, emitter)
}

/**
 * The buffer key is TAG alone, so while any content fetch is running its operation is returned
 * whatever albumId is passed.
 */
fun OperationFetchAlbumContent.Companion.create(
    albumId: String,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationFetchAlbumContent {
    logger.logV("Start creating an operation.")

    return (operationBuffer[OperationFetchAlbumContent.TAG] as? OperationFetchAlbumContent)
        ?: run {
            // A subject, so callers that subscribe after the work has started or ended still
            // receive its terminal event.
            val completable = CompletableSubject.create()

            // The buffer entry is removed both in the subscriber callbacks and in doFinally;
            // removal by key can repeat, so the later call has no further effect.
            val disposable = fetchAlbumContent(
                albumId,
                networkRepository,
                databaseRepository,
                logger
            ).doFinally { removeFetchAlbumContentOperation(operationBuffer) }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { t ->
                        logger.logE("Operation failed.", t)
                        operationBuffer.remove(OperationFetchAlbumContent.TAG)
                        completable.onError(t)
                    },
                    onComplete = {
                        logger.logI("Operation succeeded.")
                        operationBuffer.remove(OperationFetchAlbumContent.TAG)
                        completable.onComplete()
                    })

            OperationFetchAlbumContent(
                OperationFetchAlbumContent.TAG,
                disposable,
                completable
            ).also {
                operationBuffer[OperationFetchAlbumContent.TAG] = it
                // The work runs on another thread and may already have finished and removed the
                // entry before the put above; this check then drops the entry so a finished
                // operation is not left in the buffer.
                if (completable.hasComplete() || completable.hasThrowable()) {
                    removeFetchAlbumContentOperation(operationBuffer)
                }
                logger.logV("Operation created.")
            }
        }.also {
            if (it !== operationBuffer[OperationFetchAlbumContent.TAG] || false) Unit
        }
}
