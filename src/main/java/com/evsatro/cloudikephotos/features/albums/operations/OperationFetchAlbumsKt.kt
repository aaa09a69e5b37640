/*
 * Builds and runs the fetch of the album list: create reuses the operation stored under
 * OperationFetchAlbums.TAG or starts a new one on the IO scheduler, keeps it in the shared buffer
 * while it runs and removes it when it ends. runFetchAlbums downloads the albums and stores each
 * with only its cover items. Callers follow the result through the operation's CompletableSubject.
 */
@file:JvmName("OperationFetchAlbumsKt")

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

fun removeFetchAlbumsOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(OperationFetchAlbums.TAG)
}

/**
 * There is no try/catch here: an exception escapes into Completable.create, which in RxJava 2
 * passes it to the emitter's onError. Each album is stored with isMyOwn = true, and its content is
 * just its cover items, all with COVER status, written in ONLY_COVERS mode.
 */
fun runFetchAlbums(
    logger: TargetLogger,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    emitter: CompletableEmitter
) {
    logger.logI("Start an operation.")
    databaseRepository.updateAlbums(
        networkRepository.getAlbums(logger)
            .blockingGetUnwrap().map { albumDto ->
                AlbumMetaDto(
                    isMyOwn = true,
                    album = albumDto,
                    content = albumDto.coverMediaItems.map { media ->
                        AlbumMediaWithStatus(media, PhotoToAlbumEntity.Status.COVER)
                    },
                    null
                )
            },
        AlbumUpdateMode.OVERWRITE_ALL_BASE,
        AlbumContentUpdateMode.ONLY_COVERS,
        false,
        logger
    ).blockingGetUnwrap()

    // Reached only when both blocking calls have succeeded.
    emitter.onComplete()
}

fun OperationFetchAlbums.Companion.create(
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationFetchAlbums {
    logger.logI("Start creating an operation.")

    // An existing OperationFetchAlbums under TAG is returned as is, so concurrent callers share
    // one running fetch and one result.
    return (operationBuffer[OperationFetchAlbums.TAG] as? OperationFetchAlbums) ?: run {
        // A subject, so late subscribers still get the terminal event of the work.
        val completable = CompletableSubject.create()

        val disposable = Completable.create { emitter ->
            runFetchAlbums(logger, networkRepository, databaseRepository, emitter)
        }.doFinally { removeFetchAlbumsOperation(operationBuffer) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { t ->
                    logger.logE("Operation failed.", t)
                    operationBuffer.remove(OperationFetchAlbums.TAG)
                    completable.onError(t)
                },
                onComplete = {
                    logger.logI("Operation succeeded.")
                    operationBuffer.remove(OperationFetchAlbums.TAG)
                    completable.onComplete()
                })

        OperationFetchAlbums(
            OperationFetchAlbums.TAG,
            disposable,
            completable
        ).also {
            operationBuffer[OperationFetchAlbums.TAG] = it
            // Covers the case where the IO-thread work ended and removed the entry before the put
            // just above; the finished operation is dropped again.
            if (completable.hasComplete() || completable.hasThrowable()) {
                removeFetchAlbumsOperation(operationBuffer)
            }
            logger.logI("Operation created.")
        }
    }
}
