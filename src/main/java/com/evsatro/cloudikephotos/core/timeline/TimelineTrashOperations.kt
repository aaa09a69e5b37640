/*
 * Runs the trash actions of the photo backend: emptying the trash, deleting chosen photos for
 * good, and restoring all or chosen photos. It then writes each successful result into the local
 * timeline database. Each public method builds a backend Single, either a global operation or a
 * batch edit over per-item URLs. It adds a step that marks the returned backend ids in the DAO,
 * subscribes on the io scheduler and forwards the outcome into a SingleSubject returned to the
 * caller. Because the subscription is made here and held in one CompositeDisposable, the work
 * starts even if the caller never subscribes, and stopOperations cancels whatever is still
 * pending. The two whole-trash actions also ask the backend scanner to reload.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.GlobalOperationCreateReq
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanInternal
import com.evsatro.cloudikephotos.core.timeline.util.executeGlobalOperation
import com.evsatro.cloudikephotos.core.timeline.util.editPhotos
import com.evsatro.cloudikephotos.core.utils.tagSuffix

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

class TimelineTrashOperations(
    private val isFamily: Boolean,
    private val backendScanner: BackendScanInternal,
) {
    private val TAG = "PhTimelineTrOpers" + tagSuffix(isFamily)

    /**
     * Lazy, so the service is only looked up on first use.
     */
    private val evsatroService: EvsatroService by lazy { evsatroServiceFor(isFamily) }
    /**
     * Holds every in-flight subscription from the four public methods, so that stopOperations can
     * cancel them together.
     */
    private val operationDisposable = CompositeDisposable()
    /**
     * Lazy like the service, so the database is only looked up on first use.
     */
    private val db: PhotoDatabase by lazy { PhotoManager.database(isFamily) }

    /**
     * Empties the whole trash in one global operation rather than listing items, so it also covers
     * photos that this device has not loaded.
     */
    fun clearTrash(): Single<OperationResult> {
        Logger.main().v(TAG, "Starting to delete all trashed photos permanently")
        val operation = executeGlobalOperation(
            PhotoManager.userId(isFamily),
            GlobalOperationCreateReq("clear_trash"),
            evsatroService,
            true
        )

        // A SingleSubject keeps its single result, so a caller that subscribes after the work has
        // finished still receives it.
        val result = SingleSubject.create<OperationResult>()
        operationDisposable.add(
            operation
                .doOnSuccess { res ->
                    db.timelineDao()
                        .markPhotosDeletedPermanentlyByBackendId(res.successfulPhotoItemIds)
                    Logger.main().v(TAG, "Photos marked as deleted permanently in db: " + res.successfulPhotoItemIds)
                    // Only the whole-trash actions reload the backend scanner, because they touch
                    // items that were not passed in.
                    backendScanner.reload(false)
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { throwable ->
                        Logger.main().e(TAG, "Error deleting trashed photos permanently (with waiting)", throwable)
                        result.onError(throwable)
                    },
                    onSuccess = { res ->
                        Logger.main().v(TAG, "(all) trashed photos were deleted permanently (with waiting)")
                        result.onSuccess(res)
                    }
                )
        )

        return result
    }

    fun deletePhotosPermanently(photoList: List<PhotoItem>): Single<OperationResult> {
        Logger.main().v(TAG, "Starting to delete photos permanently: " + photoList)

        // Items without a backendId cannot be addressed on the backend, so they are dropped. The
        // rest go ahead, and if none remain, editPhotos gets an empty list.
        val realPhotoList = photoList.filter { it.backendId != null }
        if (photoList.size != realPhotoList.size) {
            Logger.main().e(TAG, "Not all photos can be deleted permanently, because some of them don't have backendId. Filtered list: " + realPhotoList)
        }

        val userId = PhotoManager.userId(isFamily)
        // trimEnd removes every trailing slash from the base URL, so exactly one slash comes
        // before "api". For example, userId "u1" and backendId "b7" give a path ending in
        // "/api/2/users/u1/photos/trash/items/b7".
        val basePath = PhotoManager.baseUrl.trimEnd('/') + "/api/2/users/{userId}/photos/trash/items/{itemId}"
        val path = basePath.replace("{userId}", userId)

        val photosList = realPhotoList
            .map { path.replace("{itemId}", it.backendId!!) }
        // "delete_items" is sent with true here, while restorePhotos sends "add_items" with false
        // over the same trash item URLs.
        val task = editPhotos(
            userId,
            "delete_items",
            photosList,
            true,
            evsatroService,
            true
        )

        val result = SingleSubject.create<OperationResult>()
        operationDisposable.add(
            task
                .doOnSuccess { res ->
                    db.timelineDao().markPhotosDeletedPermanentlyByBackendId(res.successfulPhotoItemIds)
                    Logger.main().v(TAG, "Photos marked as deleted permanently in db: " + res.successfulPhotoItemIds)
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { throwable ->
                        Logger.main().e(TAG, "Error deleting photos permanently (with waiting): " + realPhotoList, throwable)
                        result.onError(throwable)
                    },
                    onSuccess = { res ->
                        Logger.main().v(TAG, "Photos deleted permanently successfully (with waiting): " + res)
                        result.onSuccess(res)
                    }
                )
        )

        return result
    }

    /**
     * Mirrors clearTrash but runs "full_restore" and marks the ids as restored instead of
     * permanently deleted.
     */
    fun restoreAllPhotos(): Single<OperationResult> {
        Logger.main().v(TAG, "Starting to restore all the photos")
        val operation = executeGlobalOperation(
            PhotoManager.userId(isFamily),
            GlobalOperationCreateReq("full_restore"),
            evsatroService,
            true
        )

        val result = SingleSubject.create<OperationResult>()
        operationDisposable.add(
            operation
                .doOnSuccess { res ->
                    db.timelineDao()
                        .markPhotosRestoredByBackendId(res.successfulPhotoItemIds)
                    Logger.main().v(TAG, "Photos marked as non-deleted in db: " + res.successfulPhotoItemIds)
                    // Reloads for the same reason as in clearTrash, since the restored items were
                    // not passed in.
                    backendScanner.reload(false)
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { throwable ->
                        Logger.main().e(TAG, "Error restoring trashed photos (with waiting)", throwable)
                        result.onError(throwable)
                    },
                    onSuccess = { res ->
                        Logger.main().v(TAG, "(all) trashed photos were restored successfully (with waiting)")
                        result.onSuccess(res)
                    }
                )
        )
        return result
    }

    fun restorePhotos(photoList: List<PhotoItem>): Single<OperationResult> {
        Logger.main().v(TAG, "Starting to restore photos: " + photoList)

        // Same backendId filter as in deletePhotosPermanently. Items without an id are logged and
        // skipped.
        val realPhotoList = photoList.filter { it.backendId != null }
        if (photoList.size != realPhotoList.size) {
            Logger.main().e(TAG, "Not all photos can be restored, because some of them don't have backendId. Filtered list: " + realPhotoList)
        }


        val userId = PhotoManager.userId(isFamily)
        val basePath = PhotoManager.baseUrl.trimEnd('/') + "/api/2/users/{userId}/photos/trash/items/{itemId}"
        val path = basePath.replace("{userId}", userId)

        val photosList = realPhotoList
            .map { path.replace("{itemId}", it.backendId!!) }
        // Uses the same per-item trash URLs as the delete path but sends "add_items" with false,
        // which the backend treats as a restore.
        val task = editPhotos(
            userId,
            "add_items",
            photosList,
            false,
            evsatroService,
            true
        )

        val result = SingleSubject.create<OperationResult>()
        operationDisposable.add(
            task
                .doOnSuccess { res ->
                    db.timelineDao()
                        .markPhotosRestoredByBackendId(res.successfulPhotoItemIds)
                    Logger.main().v(TAG, "Photos marked as non-deleted in db: " + res.successfulPhotoItemIds)
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { throwable ->
                        Logger.main().e(TAG, "Error restoring photos (with waiting): " + realPhotoList, throwable)
                        result.onError(throwable)
                    },
                    onSuccess = { res ->
                        Logger.main().v(TAG, "Photos restored successfully (with waiting): " + res)
                        result.onSuccess(res)
                    }
                )
        )

        return result
    }

    /**
     * Disposes the pending operations (on logout). clear(), not the final dispose(): this instance
     * serves the next session too, and what a final dispose leaves would be disposed at once when
     * added, so its Singles would never emit.
     */
    internal fun stopOperations() {
        operationDisposable.clear()
    }
}
