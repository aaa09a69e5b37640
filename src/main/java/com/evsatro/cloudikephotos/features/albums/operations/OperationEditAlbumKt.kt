/*
 * Edits an album's name or type on the server, fetches its content listing, and stores the result
 * in the database, emitting the album returned by that update. Only one edit job is tracked at a
 * time: the map key is the bare TAG with no album id, so a create call made while a job is
 * registered returns that job, whatever the album or arguments. The work runs on the io scheduler,
 * and its result is forwarded to a SingleSubject held by callers. Finishing or disposal clears the
 * map entry.
 */
@file:JvmName("OperationEditAlbumKt")

package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.SingleSubject
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean

// region Edit Operation (public)
fun OperationEditAlbum.Companion.create(
    albumId: String,
    name: String?,
    type: AlbumItem.AlbumType?,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationEditAlbum {
    logger.logV("Start creating an operation")

    val existedOperation = operationBuffer[OperationEditAlbum.TAG]
    if (existedOperation != null && existedOperation is OperationEditAlbum) {
        logger.logV("Operation already exist")
        return existedOperation
    }

    val returnValue = SingleSubject.create<AlbumItem>()
    // This flag records that a callback has already run; here the subscription starts before the
    // handle is put in the buffer, so the job can finish first.
    val finished = AtomicBoolean(false)

    val single = editAlbum(
        albumId, name, type, networkRepository, databaseRepository, logger
    )
    // Subscribing happens here, before the buffer entry exists, which is why finished is checked
    // after the put below.
    val disposable = single
        .doOnDispose { removeEditAlbumOperation(operationBuffer) }
        .subscribeOn(Schedulers.io())
        .subscribeBy(onError = {
            logger.logE("Operation failed", it)
            finished.set(true)
            operationBuffer.remove(OperationEditAlbum.TAG)
            returnValue.onError(it)
        }, onSuccess = {
            logger.logI("Operation succeeded")
            finished.set(true)
            operationBuffer.remove(OperationEditAlbum.TAG)
            returnValue.onSuccess(it)
        })
    val returnOperation = OperationEditAlbum(
        id = OperationEditAlbum.TAG,
        disposable = disposable,
        single = returnValue
    )
    operationBuffer[OperationEditAlbum.TAG] = returnOperation
    // If the job ended before the put, its callback's remove found nothing, so this removes the
    // entry just added; the two-argument remove deletes it only while it still maps to this
    // handle.
    if (finished.get()) {
        operationBuffer.remove(OperationEditAlbum.TAG, returnOperation)
    }
    logger.logV("Operation created.")
    return returnOperation
}
// endregion


fun removeEditAlbumOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(OperationEditAlbum.TAG)
}

// region Edit Album functions (private)
private fun editAlbum(
    albumId: String,
    name: String?, type: AlbumItem.AlbumType?,
    networkRepository: AlbumsNetworkRepository,
    databaseRepository: AlbumsDatabaseRepository,
    logger: TargetLogger
): Single<AlbumItem> {
    // Deferred until subscription; the body then runs on the io thread set up in create.
    return Single.create<AlbumItem> { emitter ->
        emitEditAlbum(logger, albumId, type, databaseRepository, name, networkRepository, emitter)
    }
}

fun emitEditAlbum(
    logger: TargetLogger,
    albumId: String,
    type: AlbumItem.AlbumType?,
    databaseRepository: AlbumsDatabaseRepository,
    name: String?,
    networkRepository: AlbumsNetworkRepository,
    emitter: SingleEmitter<AlbumItem>
) {
        // Any exception from a missing album, a failed require, a null link under !! or a failed
        // request is caught at the end and passed to the emitter.
        try {
            logger.logI("Start an operation\n   new album name - '$name'\n   new album type - $type")

            val oldKit = databaseRepository.getAlbumKitById(albumId) ?: throw AlbumNotFoundException(
                albumId
            )

            val oldType = AlbumItem.AlbumType.fromBackendType(oldKit.album.type)
            val oldName = oldKit.album.description

            // Only the changed parameters are sent to the backend
            val tmpName = name.takeUnless { oldName == it }
            // The type follows the same rule as the name: a value equal to the stored one becomes
            // null, and a null argument stays null. For example, stored name "Trip", new name
            // "Trip" and a changed type send only the type.
            val tmpType = type.takeUnless { oldType == it }

            // When neither value differs, the stored album is emitted and no request is made.
            if (tmpType == null && tmpName == null) {
                logger.logV("The new parameters are the same as the old ones. Nothing to change.")
                emitter.onSuccess(oldKit.toAlbumItem())
                return
            }

            // This check comes after the no-change return, so asking for SMART on an album that is
            // already SMART succeeds. Otherwise the IllegalArgumentException from require reaches
            // the emitter.
            require(tmpType != AlbumItem.AlbumType.SMART) {
                "Client can't change album type to $tmpType"
            }

            logger.logV("Create an album on the backend")
            // Only the changed fields are passed; the response supplies the album metadata and the
            // cover list used below.
            val dto = networkRepository.editAlbum(
                albumSelfLink = oldKit.album.selfLink!!,
                name = tmpName,
                type = tmpType,
                logger = logger
            ).blockingGetUnwrap()

            val coverList = dto.coverMediaItems.map { it.id }

            // The items link comes from the edit response, not from the stored kit; a null in
            // links, items or href throws here.
            val contDto = networkRepository.getAlbumContent(
                albumPhotosLink = dto.links?.items?.href!!, logger = logger
            ).blockingGetUnwrap()

            val isMyOwn = oldKit.album.isMyOwn

            val meta = AlbumMetaDto(
                isMyOwn = isMyOwn,
                album = dto,
                content = contDto.map {
                    AlbumMediaWithStatus(
                        mediaItem = it, status = when {
                            // This uses the same cover rule as the delete job: ids found among the
                            // response's cover items are marked COVER, and the rest CONTENT.
                            it.id in coverList -> PhotoToAlbumEntity.Status.COVER
                            else -> PhotoToAlbumEntity.Status.CONTENT
                        }
                    )
                },
                sharedLink = null
            )

            emitter.onSuccess(
                databaseRepository.updateAlbum(
                    meta = meta,
                    updateMode = AlbumUpdateMode.OVERWRITE_UPDATED,
                    contentUpdateMode = AlbumContentUpdateMode.FULL,
                    isUpdatingAll = false,
                    logger = logger,
                ).blockingGetUnwrap()
            )
        } catch (e: Throwable) {
            emitter.onError(e)
        }
}
// endregion
