/*
 * Starts a fetch of the albums shared with the user and registers it in a caller-owned operation
 * buffer, or returns the fetch already registered there. The work runs on the io scheduler. A
 * blocking network call loads the albums, then a blocking database write replaces the stored
 * shared-with-me albums, keeping only their covers. The outcome goes to a CompletableSubject held
 * by the returned operation. The buffer entry is removed on success, failure or disposal, so the
 * next create call starts a new fetch.
 */
@file:JvmName("OperationFetchAlbumsSharedWithMeKt")

package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Buffer key for this fetch. Because it is private, removeOperation in this file clears only this
 * fetch's entry.
 */
private const val OPERATION_ID = "FetchAlbumsShWithMe"

fun removeOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(OPERATION_ID)
}

fun OperationFetchAlbumsSharedWithMe.Companion.create(
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationFetchAlbumsSharedWithMe {
    logger.logV("Start creating an operation")
    // The safe cast treats an entry of another operation type under this key as absent, so that
    // entry gets overwritten.
    return (operationBuffer[OPERATION_ID] as? OperationFetchAlbumsSharedWithMe).let { operation ->
        if (operation == null) {
            // The subject keeps its terminal event, so callers that subscribe after the fetch has
            // ended still receive the completion or the error.
            val statusSubject = CompletableSubject.create()
            val finished = AtomicBoolean(false)
            // Subscribing here starts the fetch while create is still running. Anything the
            // blocking calls throw is caught by Completable.create and delivered to onError.
            val disposable = Completable.create { emitter ->
                logger.logI("Start an operation")
                val albumsDto =
                    networkRepository.getAlbumsSharedWithMe(logger).blockingGetUnwrap()
                val albumRelationDto = albumsDto.map { albumDto ->
                    AlbumMetaDto(
                        false, albumDto,
                        albumDto.coverMediaItems.map { AlbumMediaWithStatus(it, PhotoToAlbumEntity.Status.COVER) },
                        null)
                }
                databaseRepository.updateAlbums(
                    albumRelationDto, AlbumUpdateMode.OVERWRITE_ALL_SHARED_WITH_ME,
                    AlbumContentUpdateMode.ONLY_COVERS, false, logger
                ).blockingGetUnwrap()
                emitter.onComplete()
            }
                // removes the operation from the buffer
                .doOnDispose { removeOperation(operationBuffer) }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        logger.logE("Operation failed", it)
                        finished.set(true)
                        operationBuffer.remove(OPERATION_ID)
                        statusSubject.onError(it)
                    },
                    onComplete = {
                        logger.logI("Operation succeeded")
                        finished.set(true)
                        operationBuffer.remove(OPERATION_ID)
                        statusSubject.onComplete()
                    }
                )
            OperationFetchAlbumsSharedWithMe(
                OPERATION_ID,
                disposable,
                statusSubject
            ).also {
                operationBuffer[OPERATION_ID] = it
                // The entry is put after subscribing, so a quick fetch may already have run its
                // remove before this put. The finished flag then drops the entry just added, so no
                // finished operation stays in the buffer.
                if (finished.get()) operationBuffer.remove(OPERATION_ID)
                logger.logV("Operation created")
            }
        } else {
            logger.logV("Operation already exist")
            operation
        }
    }
}
