/*
 * Starts a fetch of seasonal albums and registers it in a caller-owned operation buffer, or
 * returns the one already registered. The work, in fetchSeasonalAlbumsToDatabase, runs on the io
 * scheduler. A blocking network call loads the albums, then a blocking database write replaces the
 * stored seasonal albums, keeping only covers. A CompletableSubject returned in the operation
 * reports the outcome. The buffer entry is removed on success, failure or disposal.
 */
@file:JvmName("OperationFetchSeasonalAlbumsKt")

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
import io.reactivex.CompletableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject

/**
 * This key differs from the shared-with-me key, so both fetches can be registered in the same
 * buffer at once.
 */
private const val OPERATION_ID = "FetchSeasonsAlbumsOperation"

fun OperationFetchSeasonalAlbums.Companion.create(
    operationBuffer: MutableMap<String, Feature.Operation>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger,
): OperationFetchSeasonalAlbums {
    logger.logV("Start creating an operation")
    return (operationBuffer[OPERATION_ID] as? OperationFetchSeasonalAlbums).let { operation ->
        if (operation == null) {
            val statusSubject = CompletableSubject.create()
            // Cold until the subscribeBy below. Disposing removes the buffer entry so that a later
            // create starts over.
            val fetchCompletable = Completable.create { emitter ->
                fetchSeasonalAlbumsToDatabase(logger, networkRepository, databaseRepository, emitter)
            }
                // removes the operation from the buffer
                .doOnDispose { removeSeasonalAlbumsOperation(operationBuffer) }
                .subscribeOn(Schedulers.io())
            // Subscribing starts the work at once, and each callback hands the result to the
            // subject.
            val disposable = fetchCompletable.subscribeBy(
                onError = {
                    logger.logE("Operation failed", it)
                    statusSubject.onError(it)
                    operationBuffer.remove(OPERATION_ID)
                },
                onComplete = {
                    logger.logI("Operation succeeded")
                    statusSubject.onComplete()
                    operationBuffer.remove(OPERATION_ID)
                }
            )
            OperationFetchSeasonalAlbums(
                OPERATION_ID,
                disposable,
                statusSubject
            ).also {
                operationBuffer[OPERATION_ID] = it
                // If the subject has already ended, its callback removed the key before this put,
                // so the entry is dropped now. The identity check leaves alone any other operation
                // stored under the key. Example: the network call fails at once, onError removes
                // nothing, the put stores this operation, hasThrowable is true, and the entry is
                // removed.
                if ((statusSubject.hasComplete() || statusSubject.hasThrowable()) && operationBuffer[OPERATION_ID] === it) {
                    operationBuffer.remove(OPERATION_ID)
                }
                logger.logV("Operation created.")
            }
        } else {
            logger.logV("Operation already exist")
            operation
        }
    }
}

// Java callers know this one as removeOperation; the name is kept apart from the shared-with-me one
@JvmName("removeOperation")
fun removeSeasonalAlbumsOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(OPERATION_ID)
}

/**
 * Blocks the calling thread and completes the emitter only after both steps return. It never calls
 * onError itself; anything thrown propagates to the caller, which in create is Completable.create,
 * so the error reaches onError.
 */
fun fetchSeasonalAlbumsToDatabase(
    logger: TargetLogger,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    emitter: CompletableEmitter
) {
        logger.logI("Start an operation")
        val albumsDto = networkRepository.getAlbumsSeasonal(logger).blockingGetUnwrap()
        val albumRelationDto = albumsDto.map { albumDto ->
            AlbumMetaDto(
                true, albumDto,
                albumDto.coverMediaItems.map { AlbumMediaWithStatus(it, PhotoToAlbumEntity.Status.COVER) },
                null)
        }
        databaseRepository.updateAlbums(
            albumRelationDto, AlbumUpdateMode.OVERWRITE_ALL_SEASONAL,
            AlbumContentUpdateMode.ONLY_COVERS, false, logger
        ).blockingGetUnwrap()
        emitter.onComplete()
}
