/*
 * Runs an incremental sync from the backend as an RxJava Completable source. It pulls timeline
 * items, then trash items, then trash operations page by page, and writes each page to the local
 * database in its own transaction. Each pass starts from a stored cursor in prefs and moves that
 * cursor forward only if the emitter is still live after the pass. The private passes read the
 * emitter field, which subscribe sets before calling them. Any exception ends the whole run with
 * onError.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import kotlin.math.max
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

/**
 * The isFamily flag picks which prefs, database and log tag from PhotoManager this scan works on.
 */
class BackendIncScanOnSubs(
    private val isFamily: Boolean,
    private val evsatroService: EvsatroService
) : CompletableOnSubscribe {

    private val TAG = "PhScanBkInc" + tagSuffix(isFamily)
    private val prefs = PhotoManager.prefs(isFamily)
    private val db = PhotoManager.database(isFamily)
    /**
     * Sum of the transaction times from all three passes. It is reported once in subscribe.
     */
    private var totalDbUpdateTime: Long = 0
    /**
     * Set at the start of subscribe. The passes check isDisposed before each step so that a
     * cancelled scan stops without moving its cursors.
     */
    private lateinit var emitter: CompletableEmitter


    /**
     * Replays trash operations created after the stored createdAt cursor. Only the delete
     * operations change rows, through BackendScanDaoHelper, and each page gets its own throttled
     * transaction.
     */
    private fun readAndUpdateTrashOperations() {
        if (!emitter.isDisposed) {
            val trashLastCreatedAt = prefs.trashOperationsLastCreatedAt
            Logger.main().v(TAG, "Start reading backend trash operations. lastCreatedAt $trashLastCreatedAt")
            var nextLink: String? = null
            var operations: List<PhotoOperationDto>
            var totalDeleteCount = 0
            var maxCreatedAt: Long = 0
            var dbTime: Long = 0
            do {
                // The first page is requested by user, page size 100 and cursor. Later pages
                // follow the next link the server returned.
                val call = if (nextLink == null) {
                    evsatroService.getTrashPhotoOperationsFirst(
                        PhotoManager.token, PhotoManager.userId(isFamily),
                        100, trashLastCreatedAt, "done"
                    )
                } else {
                    evsatroService.getTrashPhotoOperationsNext(PhotoManager.token, nextLink)
                }
                // The reply is taken synchronously, so this loop runs page after page on the
                // subscribing thread. An exception here skips the cursor save below.
                val answer = call.withRetry().blockingGetUnwrap()
                if (!emitter.isDisposed) {
                    operations = answer.embedded.operations
                    // Only permanent deletions are applied locally
                    val deleteOperations: List<PhotoOperationDto> = operations.filter { it.action == "delete_items" }
                    Logger.main().v(TAG, "Permanent delete operations read: ${deleteOperations.size}")
                    var updateTime: Long = 0
                    val time = System.currentTimeMillis()
                    db.runInThrottledTransaction {
                        val start = System.currentTimeMillis()
                        BackendScanDaoHelper.markTrashPhotosDeletedByOperations(deleteOperations, db.timelineDao())
                        updateTime = System.currentTimeMillis() - start
                    }
                    val transactionTime = System.currentTimeMillis() - time
                    totalDeleteCount += deleteOperations.size
                    Logger.main().v(TAG, "DB transaction took $transactionTime; markDeleted took $updateTime; transaction overhead time: ${transactionTime - updateTime}")
                    dbTime += transactionTime
                    // The cursor covers every operation read, not just the deletes, so other
                    // actions are not fetched again next time.
                    operations.forEach {
                        maxCreatedAt = max(maxCreatedAt, it.createdAt)
                    }
                    // A missing next link ends the loop.
                    nextLink = answer.links.next?.href
                } else {
                    Logger.main().i(TAG, "Reading backend cancelled")
                    break
                }
            } while (nextLink != null)
            Logger.main().v(TAG, "#benchmark-backend Total delete operations applied: $totalDeleteCount")
            Logger.main().v(TAG, "#benchmark-backend Total update operations in db took $dbTime")
            Logger.main().v(TAG, "Last createdAt of operations read $maxCreatedAt")
            totalDbUpdateTime += dbTime
            if (!emitter.isDisposed) {
                // The max keeps the cursor from going back. With a stored value of 500 and no
                // operations read, maxCreatedAt stays 0 and max(500, 0) keeps 500. If the pages
                // reach 720, the stored value becomes 720.
                prefs.trashOperationsLastCreatedAt = max(prefs.trashOperationsLastCreatedAt, maxCreatedAt)
                Logger.main().v(TAG, "New trashOperationsLastCreatedAt " + prefs.trashOperationsLastCreatedAt)
            }
            Logger.main().v(TAG, "Finished reading backend trash operations")
        }
    }

    /**
     * Syncs either the timeline or the trash, chosen by isTrash. Items updated after the matching
     * cursor are fetched and written page by page through
     * BackendScanDaoHelper.updatePhotosFromBackend.
     */
    private fun readAndUpdateItems(isTrash: Boolean) {
        if (!emitter.isDisposed) {
            // Timeline and trash keep separate cursors, so one pass never moves the other's
            // position.
            val lastUpdatedAt = if (isTrash) prefs.trashLastUpdatedAt else prefs.photosLastUpdatedAt
            Logger.main().v(TAG, "Start reading backend ${if (isTrash) "trash" else "timeline"}. lastUpdatedAt $lastUpdatedAt")
            var nextLink: String? = null
            var items: List<MediaItemDto>
            var pageCount: Int
            var totalCount = 0
            var maxUpdatedAt: Long = 0
            var dbTime: Long = 0
            do {
                val answer = readPhotoItems(evsatroService, isFamily, isTrash, lastUpdatedAt, null, nextLink)
                if (!emitter.isDisposed) {
                    items = answer.embedded.items
                    Logger.main().v(TAG, "Photos read: ${items.size}")
                    totalCount += items.size
                    var updateTime: Long = 0
                    val time = System.currentTimeMillis()
                    db.runInThrottledTransaction {
                        val start = System.currentTimeMillis()
                        BackendScanDaoHelper.updatePhotosFromBackend(true, items, isTrash, db.timelineDao())
                        updateTime = System.currentTimeMillis() - start
                    }
                    val transactionTime = System.currentTimeMillis() - time
                    pageCount = items.size
                    Logger.main().v(TAG, "#benchmark-backend Items added so far: $totalCount; Items added now: $pageCount")
                    Logger.main().v(TAG, "#benchmark-backend DB transaction took $transactionTime; updatePhotos took $updateTime; transaction overhead time: ${transactionTime - updateTime}")
                    dbTime += transactionTime
                    // This check comes after the page is already written. On cancel, that page
                    // stays in the database, but its updatedAt values are not added to the cursor,
                    // so the next scan reads it again.
                    if (emitter.isDisposed) {
                        Logger.main().i(TAG, "Reading backend cancelled")
                        break
                    }
                    items.forEach {
                        maxUpdatedAt = max(maxUpdatedAt, it.updatedAt)
                    }
                    nextLink = answer.links.next?.href
                } else {
                    Logger.main().i(TAG, "Reading backend cancelled")
                    break
                }
            } while (nextLink != null)
            if (emitter.isDisposed) {
                Logger.main().v(TAG, "#benchmark-backend NOTE scan was cancelled")
            }
            Logger.main().v(TAG, "#benchmark-backend Total photos read: $totalCount")
            Logger.main().v(TAG, "#benchmark-backend Total update photos in db took $dbTime")
            Logger.main().v(TAG, "Last updatedAt of read photos $maxUpdatedAt")
            totalDbUpdateTime += dbTime
            // Pages written before a cancel stay in the database. The cursor is only saved when
            // the pass was not cancelled. For example, a stored value of 1000 and pages reaching
            // 1300 give 1300, while an empty result keeps 1000 because max(1000, 0) is 1000.
            if (!emitter.isDisposed) {
                if (isTrash) {
                    prefs.trashLastUpdatedAt = max(prefs.trashLastUpdatedAt, maxUpdatedAt)
                    Logger.main().v(TAG, "New trashLastUpdatedAt " + prefs.trashLastUpdatedAt)
                } else {
                    prefs.photosLastUpdatedAt = max(prefs.photosLastUpdatedAt, maxUpdatedAt)
                    Logger.main().v(TAG, "New photosLastUpdatedAt " + prefs.photosLastUpdatedAt)
                }
            }
            Logger.main().v(TAG, "Finished reading backend ${if (isTrash) "trash" else "timeline"}.")
        }
    }

    /**
     * Runs the passes in order: timeline, trash items, then trash operations. The later passes
     * return at once if the emitter was disposed during an earlier one.
     */
    override fun subscribe(e: CompletableEmitter) {
        Logger.main().i(TAG, "Start reading from backend")
        // This assignment must come before the passes, because they read the lateinit field and
        // would throw if it were unset.
        emitter = e
        try {
            val loadStartTime = System.currentTimeMillis()
            readAndUpdateItems(false)
            readAndUpdateItems(true)
            readAndUpdateTrashOperations()
            val loadTime = System.currentTimeMillis() - loadStartTime
            if (e.isDisposed) {
                Logger.main().v(TAG, "#benchmark-backend NOTE scan was cancelled")
            }
            Logger.main().v(TAG, "#benchmark-backend Total db update time $totalDbUpdateTime")
            Logger.main().v(TAG, "Backend scan took $loadTime")
            // onComplete is called even after a cancellation. Only an exception leads to onError.
            e.onComplete()
        } catch (t: Throwable) {
            Logger.main().e(TAG, "Error reading from backend", t)
            e.onError(t)
        } finally {
            Logger.main().i(TAG, "Finished reading from backend")
        }
    }
}
