/*
 * Fetches the duplicates of one backend photo for the personal or family account. It stores them
 * in that account's local database and emits them as timeline PhotoItems. subscribe first checks
 * that PhotoManager is prepared and rejects a blank id. It then blocks on the retried request and
 * writes the returned photos through BackendScanDaoHelper inside a throttled transaction. Finally
 * it reads those rows back by backend id, so the emitted items come from the database. Timings are
 * logged on success and on failure.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.dto.PhotoDuplicateListDto
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanDaoHelper
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class FetchPhotoDuplicatesOnSubs(
    private val isFamily: Boolean,
    private val photoBackendId: String,
    private val service: EvsatroService,
) : SingleOnSubscribe<List<PhotoItem>> {

    /**
     * The suffix keeps log tags apart for family and personal mode.
     */
    private val TAG = "PhDuplicates${tagSuffix(isFamily)}"
    /**
     * Resolved once, when the object is constructed; every subscription to this instance uses the
     * same database and DAO.
     */
    private val database: PhotoDatabase = PhotoManager.database(isFamily)
    internal val timelineDao: TimelineDao = database.timelineDao()

    override fun subscribe(emitter: SingleEmitter<List<PhotoItem>>) {
        // Runs outside the try block. Anything it throws escapes subscribe, and Single.create
        // hands that to the subscriber as an error.
        PhotoManager.checkPreparedToWork()

        // An empty or whitespace-only id fails at once, without a network call.
        if (photoBackendId.isBlank()) {
            emitter.onError(IllegalArgumentException(
                "$TAG: Fetching duplicates failed! Photo was not uploaded to backend. Backend photo id - '$photoBackendId'"
            ))
            return
        }

        Logger.main().i(TAG, "Start fetching photo duplicates\n" +
                "   family mode - $isFamily\n" +
                "   photo backend id - $photoBackendId\n ")

        val startTime = System.currentTimeMillis()

        try {
            // Set only after the transaction. It measures from before runInThrottledTransaction is
            // called until it returns, so it also covers time spent outside the block. It stays 0
            // when no duplicates come back.
            var timeTaken = 0L
            val photos: PhotoDuplicateListDto = PhotoManager.run {
                service.getPhotoDuplicateList(
                    token,
                    userId(isFamily),
                    photoBackendId,
                ).withRetry().blockingGetUnwrap()
            }
            // Cancelling after the request returns skips both the database write and any emission.
            if (emitter.isDisposed()) {
                Logger.main().i(TAG, "Reading backend cancelled")
                return
            }

            // Update database
            var timeTakenTransaction = 0L
            val resultList = mutableListOf<PhotoItem>()
            // With no duplicates, nothing is written and an empty list is emitted.
            if (photos.embedded.photos.isNotEmpty()) {
                val startTimeTransaction = System.currentTimeMillis()
                database.runInThrottledTransaction {
                    val timeTakenTransactionStart = System.currentTimeMillis()
                    BackendScanDaoHelper.updatePhotosFromBackend(
                        isLocal = true,
                        itemList = photos.embedded.photos,
                        isTrash = false,
                        timelineDao = timelineDao,
                    )
                    // Measures only the body of the transaction, excluding any time the throttled
                    // call spends before or after it.
                    timeTakenTransaction = System.currentTimeMillis() - timeTakenTransactionStart
                }
                timeTaken = System.currentTimeMillis() - startTimeTransaction
                // Rows are read back after the transaction commits, using the ids of the returned
                // photos. The result follows the DAO query's order, and ids with no matching row
                // are simply absent.
                resultList.addAll(timelineDao.getTimelineItemsByBackendIds(
                    backendIds = photos.embedded.photos.map { it.id }
                ).map{ it.toPhotoItem() })
            }

            // Total time, including the backend request.
            val elapsedTime = System.currentTimeMillis() - startTime
            Logger.main().i(TAG, "Finished fetching duplicates from backend\n" +
                    "   elapsed time - ${beautyTime(elapsedTime)}\n" +
                    "   family mode - $isFamily\n" +
                    "   photo backend id - $photoBackendId\n" +
                    "   duplicates count - ${resultList.size}\n\n" +

                    "   Additional info:\n" +
                    "       fetch photos from backend time - ${beautyTime(timeTaken)}\n" +
                    "       database transaction time - ${beautyTime(timeTakenTransaction)}\n ")

            // Emitted even when the list is empty.
            emitter.onSuccess(resultList)
        } catch (e: Throwable) {
            // Measures the time until the failure, from the same start as the success log.
            val timeTaken = System.currentTimeMillis() - startTime
            Logger.main().e(
                TAG, "An error occurred while retrieving duplicate photos from the backend\n" +
                    "   elapsed time - ${beautyTime(timeTaken)}\n" +
                    "   family mode - $isFamily\n" +
                    "   photo backend id - $photoBackendId\n ", e)
            emitter.onError(e)
        }
    }
}
