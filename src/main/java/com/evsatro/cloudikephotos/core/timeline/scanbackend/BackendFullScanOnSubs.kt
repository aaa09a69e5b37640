/*
 * Runs a full backend scan of either the timeline or the trash as the body of an RxJava
 * Completable. subscribe stores the emitter and then runs three steps in order. First it flags the
 * chosen kind of backend photos as non-existing. Then it pages through the backend and writes each
 * page to the database. Last, it marks the photos still flagged as non-existing as deleted. Each
 * step checks the emitter, so a disposed subscription stops paging and skips the prefs update. The
 * time spent in the database is summed for benchmark logs.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import kotlin.math.max

class BackendFullScanOnSubs(
    val isReadTrash: Boolean,
    private val isFamily: Boolean,
    private val evsatroService: EvsatroService,
) : CompletableOnSubscribe {
    /**
     * For example, isReadTrash = true yields "PhScanBkTrashFull" followed by tagSuffix(isFamily).
     */
    private val TAG =
        "PhScanBk" + (if (isReadTrash) "Trash" else "Photo") + "Full" + tagSuffix(isFamily)
    private val prefs = PhotoManager.prefs(isFamily)
    val db = PhotoManager.database(isFamily)

    /**
     * Assigned in subscribe. Every private step reads it, so those steps must run only after
     * subscribe has set it.
     */
    private lateinit var emitter: CompletableEmitter

    /**
     * Sums the time spent in all three database steps, for the final benchmark log line.
     */
    private var totalDbUpdateTime = 0L

    /**
     * Third step. It reads the flags left behind by the first step, so it must run after paging
     * and not before.
     */
    private fun markNonExistingPhotosDeleted() {
        if (emitter.isDisposed()) return
        var startTime = System.currentTimeMillis()
        if (isReadTrash) {
            db.timelineDao().markBackendTrashNonExistingPhotosDeleted()
        } else {
            db.timelineDao().markBackendTimelineNonExistingPhotosDeleted()
        }
        val spent = System.currentTimeMillis() - startTime
        Logger.main().v(TAG, "#benchmark-backend Mark non existing deleted took $spent")
        totalDbUpdateTime += spent
    }

    /**
     * First step: flags photos of the chosen kind before any backend page is read.
     */
    private fun markPhotosNonExisting() {
        if (emitter.isDisposed()) return
        var startTime = System.currentTimeMillis()
        if (isReadTrash) {
            db.timelineDao().markBackendTrashPhotosNotExist()
        } else {
            db.timelineDao().markBackendTimelinePhotosNotExist()
        }
        val spent = System.currentTimeMillis() - startTime
        Logger.main().v(TAG, "#benchmark-backend Mark all non existing took $spent")
        totalDbUpdateTime += spent
    }

    /**
     * Starts with next = null to fetch the first page, then loops while the response carries a
     * next link.
     */
    private fun readAndUpdatePhotoItems() {
        if (emitter.isDisposed()) return

        // Tracks the largest updatedAt across all pages read. For example, page updatedAt values 5
        // and 9 followed by 7 leave 9.
        var lastUpdatedAt = 0L

        var next: String? = null
        var totalDbTransactionTime = 0L
        var totalPhotosRead = 0
        do {
            val photoItemList =
                readPhotoItems(evsatroService, isFamily, isReadTrash, null, null, next)
            // Disposal is checked after the network read, so a page fetched after cancellation is
            // never written.
            if (emitter.isDisposed()) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }

            val items = photoItemList.embedded.items

            Logger.main().v(TAG, "Photos read: ${items.size}")

            totalPhotosRead += items.size

            // Update in db
            var updatePhotosTime = 0L
            val startTransaction = System.currentTimeMillis()
            // Each page is written in its own transaction. updatePhotosTime is measured inside it,
            // so spent minus updatePhotosTime is the transaction overhead.
            db.runInThrottledTransaction {
                val startUpdate = System.currentTimeMillis()
                BackendScanDaoHelper.updatePhotosFromBackend(true, items, isReadTrash, db.timelineDao())
                updatePhotosTime = System.currentTimeMillis() - startUpdate
            }
            val spent = System.currentTimeMillis() - startTransaction
            Logger.main().v(TAG, "#benchmark-backend Items added so far: $totalPhotosRead; Items added now: ${items.size}")
            Logger.main().v(TAG, "#benchmark-backend DB transaction took $spent; updatePhotos took $updatePhotosTime; transaction overhead time: ${spent - updatePhotosTime}")
            totalDbTransactionTime += spent

            // A break here happens before the fold, so this page's updatedAt values are not
            // counted. The prefs update below is skipped anyway.
            if (emitter.isDisposed()) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }

            // Update last updated
            lastUpdatedAt = items.fold(lastUpdatedAt) { acc, item -> max(acc, item.updatedAt) }

            next = photoItemList.links.next?.href
        } while (next != null)

        if (emitter.isDisposed()) {
            Logger.main().v(TAG, "#benchmark-backend NOTE scan was cancelled")
        }
        Logger.main().v(TAG, "#benchmark-backend Total photos read: $totalPhotosRead")
        Logger.main().v(TAG, "#benchmark-backend Total update photos in db took $totalDbTransactionTime")
        Logger.main().v(TAG, "Last updated photos at $lastUpdatedAt")
        totalDbUpdateTime += totalDbTransactionTime

        // Update Prefs
        if (!emitter.isDisposed()) {
            if (isReadTrash) {
                prefs.trashLastUpdatedAt = max(prefs.trashLastUpdatedAt, lastUpdatedAt)
                prefs.trashOperationsLastCreatedAt =
                    max(prefs.trashOperationsLastCreatedAt, lastUpdatedAt)
                Logger.main().v(TAG, "New trashLastUpdatedAt ${prefs.trashLastUpdatedAt}")
                Logger.main().v(TAG, "New trashOperationsLastCreatedAt ${prefs.trashOperationsLastCreatedAt}")
            } else {
                prefs.photosLastUpdatedAt = max(prefs.photosLastUpdatedAt, lastUpdatedAt)
                prefs.operationsLastUpdatedAt =
                    max(prefs.operationsLastUpdatedAt, lastUpdatedAt)
                Logger.main().v(TAG, "New photosLastUpdatedAt ${prefs.photosLastUpdatedAt}")
                Logger.main().v(TAG, "New operationsLastCreatedAt ${prefs.operationsLastUpdatedAt}")
            }
        }
    }

    override fun subscribe(e: CompletableEmitter) {
        Logger.main().i(TAG, "Start reading from backend")
        emitter = e
        try {
            val startTime = System.currentTimeMillis()

            markPhotosNonExisting()

            // Read and update photos from backend
            readAndUpdatePhotoItems()

            markNonExistingPhotosDeleted()

            val spent = System.currentTimeMillis() - startTime

            // Each step returns early once disposed, but onComplete is still called afterwards,
            // which a disposed emitter ignores.
            if (e.isDisposed()) {
                Logger.main().v(TAG, "#benchmark-backend NOTE scan was cancelled")
            }
            Logger.main().v(TAG, "#benchmark-backend Total db update time $totalDbUpdateTime")
            Logger.main().v(TAG, "Backend scan took $spent")

            e.onComplete()
        } catch (t: Throwable) {
            Logger.main().e(TAG, "Error reading from backend", t)
            e.onError(t)
        } finally {
            Logger.main().i(TAG, "Finished reading from backend")
        }
    }
}
