/*
 * Runs download, copy and delete operations on photos for either the personal or the family
 * timeline, chosen by isFamily. Download and copy calls each subscribe an Rx pipeline on the io
 * scheduler, wrap its disposable and a subject in an operation object keyed by a random UUID, and
 * keep that object in a shared map until the pipeline errors or completes. cancelOperation takes
 * an entry out of that map and disposes it. Deletion is not tracked in the map; its subscription
 * goes into a CompositeDisposable that stopOperations clears, and the caller gets a SingleSubject
 * that relays the result.
 */
package com.evsatro.cloudikephotos.core.timeline

import android.net.Uri

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.download.DownloadStatus
import com.evsatro.cloudikephotos.core.download.DownloaderOnSubs
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.timeline.util.editPhotos
import com.evsatro.cloudikephotos.core.utils.tagSuffix

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

import java.util.UUID

import okhttp3.logging.HttpLoggingInterceptor

class TimelineOperations(
    private val isFamily: Boolean
) {
    /**
     * Used by every log line here, including the HTTP logging interceptor below.
     */
    val TAG = "PhTimelineOpers${tagSuffix(isFamily)}"

    /**
     * Built on first use, which is the first editPhotos call; the client logs full request and
     * response bodies through Logger at verbose level.
     */
    private val evsatroService by lazy {
        PhotoManager.retrofitBuilder
            .client(PhotoManager.httpClientBuilder
                .addInterceptor(HttpLoggingInterceptor { Logger.main().v(TAG, it) }.apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
                .build()
            )
            .build()
            .create(EvsatroService::class.java)
    }

    /**
     * Holds only delete subscriptions; download and copy disposables are reached through the
     * operation map instead.
     */
    private val operationDisposable = CompositeDisposable()
    /**
     * Live operations by id in insertion order; every access is synchronized on the map because
     * the removals run in callbacks on io threads.
     */
    private val timelineOperationMap = linkedMapOf<String, OperationBase>()
    private val db by lazy { PhotoManager.database(isFamily) }

    /**
     * Each public overload passes exactly one destination, so the argument check in
     * downloadPhotosInternal always passes for them.
     */
    fun downloadPhotos(photoList: List<PhotoItem>, destDir: String, withProgress: Boolean = true): OperationDownloadPhotos {
        return downloadPhotosInternal(photoList, destDir, null, withProgress)
    }

    fun downloadPhotos(photoList: List<PhotoItem>, destUri: Uri, withProgress: Boolean = true): OperationDownloadPhotos {
        return downloadPhotosInternal(photoList, null, destUri, withProgress)
    }

    private fun downloadPhotosInternal(
        photoList: List<PhotoItem>,
        destDir: String?,
        destUri: Uri?,
        withProgress: Boolean = true
    ): OperationDownloadPhotos {
        // Photos without a backendId are dropped, and this filtered list is the one stored in the
        // operation; for three photos with one null backendId, the operation lists two.
        val operationPhotoList = photoList.filter { it.backendId != null }.toCollection(arrayListOf())
        val publishSubj = PublishSubject.create<DownloadStatus>()

        val operationId = UUID.randomUUID().toString()
        Logger.main().v(TAG, "Starting downloading photos, operationId: '$operationId', photos: $photoList")

        // Picks the DownloaderOnSubs constructor by destination kind; passing both or neither
        // destination throws before anything is subscribed.
        val onSub = if (destDir != null && destUri == null) {
            DownloaderOnSubs(
                operationPhotoList,
                destDir,
                withProgress,
                isFamily,
                db
            )
        } else if (destDir == null && destUri != null) {
            DownloaderOnSubs(
                operationPhotoList,
                destUri,
                withProgress,
                isFamily,
                db
            )
        } else {
            throw IllegalArgumentException("Either destDir or destUri must be not null, but not both of them")
        }

        // Each DownloadStatus is forwarded to publishSubj, so callers observe progress and the end
        // through the returned operation rather than through the subscription.
        val disposable = Observable.create(onSub)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main().v(TAG, "Operation failed '$operationId'")
                    synchronized(timelineOperationMap) {
                        // Terminal callbacks drop the entry so that the map holds only running
                        // operations.
                        timelineOperationMap.remove(operationId)
                    }
                    publishSubj.onError(it)
                },
                onComplete = {
                    Logger.main().v(TAG, "Operation succeeded '$operationId'")
                    synchronized(timelineOperationMap) {
                        timelineOperationMap.remove(operationId)
                    }
                    publishSubj.onComplete()
                },
                onNext = {
                    Logger.main().v(TAG, "Operation in progress '$it'")
                    publishSubj.onNext(it)
                }
            )
        // The operation is registered only if the subscription is not yet disposed, as it is once
        // a terminal callback has run, so a pipeline that has already finished is not left in the
        // map.
        return OperationDownloadPhotos(operationId, disposable, operationPhotoList, publishSubj).also {
            synchronized(timelineOperationMap) {
                if (!disposable.isDisposed) timelineOperationMap[it.id] = it
            }
            Logger.main().v(TAG, "Operation created and added $it")
        }
    }

    fun cancelOperation(operationId: String) {
        // The entry is removed under the lock and disposed outside it; a second cancel for the
        // same id only logs a warning.
        val operation = synchronized(timelineOperationMap) { timelineOperationMap.remove(operationId) }
        if (operation == null) {
            Logger.main().w(TAG, "Can't dispose operation (not found): $operationId")
        } else {
            operation.disposable.dispose()
            Logger.main().v(TAG, "Operation disposed: $operation")
            // For copy operations, force uploads of the operation's photos are cancelled as well,
            // because copyPhotosToFamily starts such uploads before editing.
            if (operation is OperationCopyPhotos) PhotoManager.uploadManager.cancelForceUploadItems(operation.photoList)
        }
    }

    fun copyPhotosToPersonal(photoList: List<PhotoItem>): OperationCopyPhotos {
        // A personal instance is allowed only when none of the photos is the user's own
        check(isFamily || photoList.none { it.isMyOwn }) { "copyPhotosToPersonal called on personal instance" }
        val operationPhotoList = photoList.toCollection(arrayListOf())
        val operationId = UUID.randomUUID().toString()
        // Always the personal user id, whichever instance runs the copy.
        val userId = PhotoManager.userId(false)
        Logger.main().v(TAG, "Starting copying photos to personal cloud, operationId: '$operationId', photos: $photoList")

        val singleSubject = SingleSubject.create<OperationResult>()
        // The photos' selfUrl values are sent as "add_items" to the personal user; photos whose
        // selfUrl is null are skipped without notice.
        val disposable = editPhotos(userId, "add_items", photoList.mapNotNull { it.selfUrl }, false, evsatroService, true)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main().v(TAG, "Operation failed '$operationId'")
                    synchronized(timelineOperationMap) {
                        timelineOperationMap.remove(operationId)
                    }
                    singleSubject.onError(it)
                },
                onSuccess = {
                    Logger.main().v(TAG, "Operation succeeded '$operationId'")
                    synchronized(timelineOperationMap) {
                        timelineOperationMap.remove(operationId)
                    }
                    PhotoManager.timeline.reloadBackend(false)
                    singleSubject.onSuccess(it)
                }
            )
        // An empty string fills the slot that copyPhotosToFamily fills with the family user id.
        return OperationCopyPhotos(operationId, disposable, userId, "", operationPhotoList, singleSubject).also {
            synchronized(timelineOperationMap) {
                if (!disposable.isDisposed) timelineOperationMap[it.id] = it
            }
            Logger.main().v(TAG, "Operation created and added $it")
        }
    }

    /**
     * Photos are force-uploaded first so that local-only ones get backend ids, and the family user
     * is then asked to add the personal items by URL.
     */
    fun copyPhotosToFamily(photoList: List<PhotoItem>): OperationCopyPhotos {
        check(!isFamily) { "copyPhotosToFamily called on family instance" }
        val operationPhotoList = photoList.toCollection(arrayListOf())
        val completionSubj = SingleSubject.create<OperationResult>()

        val operationId = UUID.randomUUID().toString()
        val userId = PhotoManager.userId(false)
        val familyUserId = PhotoManager.userId(true)

        Logger.main().v(TAG, "Starting copying photos from user $userId to family $familyUserId, operationId: '$operationId', photos: $photoList")
        // A set removes duplicates: with photo A holding id "1" and B holding none, an upload that
        // returns B with "2" gives {"1","2"}, and also gives {"1","2"} if A is returned again.
        val itemIds = hashSetOf<String>().apply {
            addAll(operationPhotoList.mapNotNull { it.backendId })
        }
        val disposable = PhotoManager.uploadManager.forceUpload(operationPhotoList)
            .flatMap { uploadedPhotoEntities ->
                itemIds += uploadedPhotoEntities.mapNotNull { it.backendId }

                // The user id is substituted once here and the item id once per item; trimming the
                // trailing slash of baseUrl avoids a double slash before "api".
                val pattern = "${PhotoManager.baseUrl.trimEnd('/')}/api/2/users/{userId}/photos/items/{itemId}".replace("{userId}", userId)

                editPhotos(familyUserId, "add_items", itemIds.map { pattern.replace("{itemId}", it) }, false, evsatroService, true)
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main().v(TAG, "Operation failed '$operationId'")
                    synchronized(timelineOperationMap) {
                        timelineOperationMap.remove(operationId)
                    }
                    completionSubj.onError(it)
                },
                onSuccess = {
                    Logger.main().v(TAG, "Operation succeeded '$operationId'")
                    synchronized(timelineOperationMap) {
                        timelineOperationMap.remove(operationId)
                    }
                    PhotoManager.familyTimeline.reloadBackend(false)
                    completionSubj.onSuccess(it)
                }
            )
        return OperationCopyPhotos(operationId, disposable, userId, familyUserId, operationPhotoList, completionSubj).also {
            synchronized(timelineOperationMap) {
                if (!disposable.isDisposed) timelineOperationMap[it.id] = it
            }
            Logger.main().v(TAG, "Operation created and added $it")
        }
    }

    /**
     * Only photos with a backendId are sent to the backend; when none has one, a default result is
     * used with no network call, and every photo is then marked deleted locally.
     */
    fun deletePhotos(photoItems: List<PhotoItem>): Single<OperationResult> {
        val photosToDelete = photoItems.toCollection(arrayListOf())
        Logger.main().v(TAG, "Starting to delete photos: $photosToDelete")
        // The URLs point at the user of this instance, so a family instance deletes from the
        // family cloud.
        val pattern = "${PhotoManager.baseUrl.trimEnd('/')}/api/2/users/{userId}/photos/items/{itemId}".replace("{userId}", PhotoManager.userId(isFamily))
        val itemUrls = photosToDelete.mapNotNull { it.backendId }.map { pattern.replace("{itemId}", it) }

        val editSingle = if (itemUrls.isNotEmpty()) {
            editPhotos(PhotoManager.userId(isFamily), "delete_items", itemUrls, false, evsatroService, true)
        } else {
            Single.just(OperationResult.default())
        }
        val completableSubj = SingleSubject.create<OperationResult>()

        operationDisposable += editSingle.map { operationResult ->
            // Photos without a backend id or deleted on the backend are marked as deleted locally
            val successfullyDeletedPhotos = photosToDelete.filter {
                (it.backendId == null) || operationResult.successfulPhotoItemIds.contains(it.backendId)
            }
            // The DAO update runs inside map on the io thread; ids here are the local auto ids,
            // not backend ids.
            db.timelineDao()
                .markPhotosDeletedByAutoId(successfullyDeletedPhotos.map { it.id })
            Logger.main().v(TAG, "Photos marked as deleted in db: $successfullyDeletedPhotos")

            // With three photos, one local-only and one of the two sent confirmed by the backend,
            // two are marked deleted and numProcessedPhotos is 2.
            operationResult.copy(numProcessedPhotos = successfullyDeletedPhotos.size)
        }.subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main().e(TAG, "Error deleting photos (with waiting)", it)
                    completableSubj.onError(it)
                },
                onSuccess = {
                    Logger.main().v(TAG, "Photos deleted successfully (with waiting)")
                    completableSubj.onSuccess(it)
                }
            )
        // Returned as a plain Single, so cancelOperation cannot reach this deletion; only
        // stopOperations stops it.
        return completableSubj
    }

    /**
     * clear disposes the pending delete subscriptions but leaves the container usable for later
     * deletes; running downloads and copies are not touched.
     */
    internal fun stopOperations() {
        operationDisposable.clear()
    }
}
