/*
 * Refreshes the shared link of a stored album in the background and hands the result to callers as
 * a SharedLinkItem. create reuses any operation already buffered under
 * OperationFetchSharedLink.TAG. Otherwise it builds the operation, stores it in the buffer, and
 * only then subscribes runFetchSharedLink on the io scheduler. The result is mirrored into a
 * SingleSubject, and the buffer entry is removed on success, error or disposal.
 */
@file:JvmName("OperationFetchSharedLinkKt")

package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

fun OperationFetchSharedLink.Companion.create(
    albumId: String,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger,
): OperationFetchSharedLink {
    logger.logV("Start creating an operation")
    val operationFetchSharedLink =
        operationBuffer[OperationFetchSharedLink.TAG] as? OperationFetchSharedLink
    if (operationFetchSharedLink != null) {
        logger.logV("Operation already exist. Return an existing operation.")
        return operationFetchSharedLink
    }
    val sharedLinkItemSubject = SingleSubject.create<SharedLinkItem>()
    // The CompositeDisposable starts empty and goes into the operation before the subscription
    // exists, so the operation can be buffered first. The subscription is added afterwards, and
    // disposing the operation's disposable cancels the work.
    val disposable = CompositeDisposable()
    val operation = OperationFetchSharedLink(
        id = OperationFetchSharedLink.TAG,
        disposable = disposable,
        single = sharedLinkItemSubject
    )
    // Storing before subscribing means the removal in onSuccess or onError always runs after the
    // entry is put in, even if the work finishes at once.
    operationBuffer[OperationFetchSharedLink.TAG] = operation
    disposable.add(Single.create<SharedLinkItem> { emitter ->
        runFetchSharedLink(logger, databaseRepository, albumId, networkRepository, emitter)
    }
        // Drop the buffered operation when it is disposed
        .doOnDispose { removeFetchSharedLinkOperation(operationBuffer) }
        .subscribeOn(Schedulers.io())
        .subscribeBy(
            onError = {
                logger.logE("Operation failed", it)
                operationBuffer.remove(OperationFetchSharedLink.TAG)
                sharedLinkItemSubject.onError(it)
            },
            onSuccess = {
                logger.logI("Operation succeeded")
                operationBuffer.remove(OperationFetchSharedLink.TAG)
                sharedLinkItemSubject.onSuccess(it)
            }
        ))
    logger.logV("Operation created")
    return operation
}

fun removeFetchSharedLinkOperation(operationBuffer: MutableMap<String, Feature.Operation>) {
    operationBuffer.remove(OperationFetchSharedLink.TAG)
}

fun runFetchSharedLink(
    logger: TargetLogger,
    databaseRepository: ShareDatabaseRepository,
    albumId: String,
    networkRepository: ShareNetworkRepository,
    emitter: SingleEmitter<SharedLinkItem>,
) {
    try {
        //Start an operation
        logger.logI("Start an operation")
        // A missing album and an album without a shareLink both end the work with an error before
        // any network call is made.
        val albumEntity = databaseRepository.getAlbumById(albumId) ?: throw AlbumNotFoundException(albumId)

        //Check on shared status
        val url = (albumEntity.shareLink ?: throw IllegalArgumentException("The album was not shared"))

        //Fetch
        val dto = networkRepository.getSharedLink(url, logger).blockingGetUnwrap()

        // Save
        val entity = dto.toSharedLinkEntity(albumId)
        // The entity is saved first and only then converted for the emitter, so subscribers see
        // success only after the database holds the new link.
        databaseRepository.updateSharedLink(entity)
        emitter.onSuccess(entity.toSharedLinkItem())
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}
