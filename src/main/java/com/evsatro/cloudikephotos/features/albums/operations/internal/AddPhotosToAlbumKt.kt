/*
 * Adds photos, given by their links, to a locally stored album as an operation that runs on the io
 * scheduler and is kept in a shared buffer keyed by album id. create either returns the buffered
 * operation for that album or builds a new one: it subscribes to a Completable that runs
 * emitAddPhotos and relays the result into a CompletableSubject that callers observe.
 * emitAddPhotos reads the album from the database, loads the photos and the album's current state
 * from the network, and writes both back with each photo marked as cover or content. Success,
 * error and dispose each remove the buffer entry.
 */
@file:JvmName("AddPhotosToAlbumKt")

package com.evsatro.cloudikephotos.features.albums.operations.internal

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
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import io.reactivex.schedulers.Schedulers

/**
 * Nothing is read or written until this Completable is subscribed, and create adds
 * subscribeOn(io), so the blocking calls run off the caller's thread.
 */
private fun addPhotosToAlbum(
    albumId: String,
    photoLinks: List<String>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger,
) = Completable.create { emitter ->
    emitAddPhotos(logger, photoLinks, databaseRepository, albumId, networkRepository, emitter)
}

/**
 * Runs the whole task synchronously and reports through the emitter; any Throwable, including
 * AlbumNotFoundException or a null selfLink hitting !!, ends in onError and skips the remaining
 * steps.
 */
fun emitAddPhotos(
    logger: TargetLogger,
    photoLinks: List<String>,
    databaseRepository: AlbumsDatabaseRepository,
    albumId: String,
    networkRepository: AlbumsNetworkRepository,
    emitter: CompletableEmitter,
) {
    try {
        logger.logI("Start an operation. Photo count - ${photoLinks.size}.")
        val album = databaseRepository.getAlbumById(albumId)
            ?: throw AlbumNotFoundException(albumId)
        val photos = networkRepository.getPhotosByLinks(photoLinks, logger).blockingGetUnwrap()
        val albumDto = networkRepository.getAlbumBySelfLink(
            album.selfLink!!, album.requiredCoversCount, logger
        ).blockingGetUnwrap()

        // Ids of the album's current covers as the network reports them; for example, covers a and
        // b with added photos a and c mark a as COVER and c as CONTENT.
        val coverIds = albumDto.coverMediaItems.map { it.id }
        val isJustAddedToCover = album.isMyOwn

        // Photos already used as album covers keep the cover status
        val updateMedia = photos.map { media ->
            val statusToLink =
                if (coverIds.contains(media.id)) PhotoToAlbumEntity.Status.COVER else PhotoToAlbumEntity.Status.CONTENT
            AlbumMediaWithStatus(mediaItem = media, status = statusToLink)
        }

        // Media are written with isUpdatingAll set to false.
        databaseRepository.updateAlbum(
            meta = AlbumMetaDto(isJustAddedToCover, albumDto, updateMedia, null),
            updateMode = AlbumUpdateMode.JUST_UPDATE,
            contentUpdateMode = AlbumContentUpdateMode.JUST_UPDATE,
            isUpdatingAll = false,
            logger = logger
        ).blockingGetUnwrap()
        // Reached only after the updateAlbum call returned, so callers see completion only once
        // the database write has finished.
        emitter.onComplete()
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}

fun AddPhotosToAlbum.Companion.create(
    albumId: String,
    photoLinks: List<String>,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): AddPhotosToAlbum {
    logger.logV("Start creating an operation.")
    // An operation for the same album that is still running is reused
    val operationId = TAG + albumId
    // A buffer entry under this id that is not an AddPhotosToAlbum is treated as absent and gets
    // overwritten below.
    val operation = operationBuffer[operationId] as? AddPhotosToAlbum
    return if (operation == null) {
        val subject = CompletableSubject.create()
        // Subscribing here starts the task on the io scheduler before the new entry is placed in
        // the buffer.
        val disposable = addPhotosToAlbum(
            albumId,
            photoLinks,
            networkRepository,
            databaseRepository,
            logger
        ).doOnDispose {
            // Disposing the operation cancels the task and frees the album id, so the next create
            // call starts a fresh operation.
            operationBuffer.remove(operationId)
        }.subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    logger.logE("Operation failed.", it)
                    operationBuffer.remove(operationId)
                    subject.onError(it)
                },
                onComplete = {
                    logger.logI("Operation succeeded.")
                    operationBuffer.remove(operationId)
                    subject.onComplete()
                },
            )
        val newOperation = AddPhotosToAlbum(
            id = operationId,
            disposable = disposable,
            completable = subject
        )
        operationBuffer[operationId] = newOperation
        // The task may end before the entry was stored, in which case its callbacks removed
        // nothing. This removes the entry once the subject terminates, but only if the entry still
        // holds this operation, so a newer operation for the same album is left alone.
        // onErrorComplete turns an error into completion, so this runs in both cases.
        subject.onErrorComplete().subscribe {
            if (operationBuffer[operationId] === newOperation) operationBuffer.remove(operationId)
        }
        logger.logV("Operation created.")
        newOperation
    } else {
        logger.logV("Operation already exist. Return an existing operation.")
        // This call's photoLinks are not used; the caller gets the operation already running for
        // this album.
        operation
    }
}
