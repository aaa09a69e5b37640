/*
 * Waits for photo operations created by a batch edit to finish by repeatedly listing the user's
 * operations, or trash operations, within the creation-time window of those operations. Each pass
 * reads pages of 500 from the first page and keeps only entries whose id belongs to the given
 * operations. Successful item IDs and error flags accumulate across passes. A page with an
 * unfinished matching operation causes a 500 ms pause and a restart from the first page. Reaching
 * the last page with everything done emits the result. All calls block the subscribing thread.
 */
package com.evsatro.cloudikephotos.core.timeline.util

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.timeline.OperationResult

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class WaitForOperationsOnSubs(
    private val operations: List<PhotoOperationDto>,
    private val userId: String,
    private val isTrash: Boolean,
    private val evsatroService: EvsatroService,
) : SingleOnSubscribe<OperationResult> {

    private val TAG = "PhWaitOpersTimeline${if (isTrash) "Tr" else ""}"

    override fun subscribe(emitter: SingleEmitter<OperationResult>) {
        Logger.main().v(TAG, "Start waiting for operations to complete for user $userId")

        // The window runs from the earliest to the latest createdAt among the given operations,
        // e.g. operations created at t1, t3 and t2 give start t1 and end t3. An empty list makes
        // both null and ends with the default result.
        val startTime = operations.minByOrNull { it.createdAt }?.createdAt
        val endTime = operations.maxByOrNull { it.createdAt }?.createdAt

        if (startTime == null || endTime == null) {
            emitter.onSuccess(OperationResult.default())
            return
        }

        val operationsIds = operations.map { it.id }

        // These accumulators live for the whole subscription, not for one pass. The set therefore
        // merges IDs rescanned on later passes, and a flag once set stays set.
        val successIds = mutableSetOf<String>()

        var next: String? = null
        var lowCloudStorage = false
        var anotherError = false

        do {
            val item = (if (next == null) {
                if (isTrash) {
                    evsatroService.getTrashPhotoOperationsFirst(
                        PhotoManager.token,
                        userId,
                        500,
                        startTime,
                        endTime
                    ).withRetry()
                } else {
                    evsatroService.getPhotoOperationsFirst(
                        PhotoManager.token,
                        userId,
                        500,
                        startTime,
                        endTime
                    ).withRetry()
                }
            } else {
                if (isTrash) {
                    evsatroService.getTrashPhotoOperationsNext(PhotoManager.token, next)
                        .withRetry()
                } else {
                    evsatroService.getPhotoOperationsNext(PhotoManager.token, next).withRetry()
                }
            }).blockingGetUnwrap()
            // Disposal after a page fetch ends the wait without emitting anything.
            if (emitter.isDisposed) {
                Logger.main().v(TAG, "Waiting for operations is cancelled")
                return
            }
            val filteredResults = item.embedded.operations.filter { it.id in operationsIds }

            successIds += filteredResults.flatMap { operation ->
                operation.outputs?.mapNotNull { output ->
                    when {
                        // A 2xx output contributes its detail itemId if present, 402 sets
                        // lowCloudStorage, and any other status sets anotherError.
                        output.status in 200 until 300 -> output.detail?.itemId
                        output.status == 402 -> {
                            lowCloudStorage = true
                            null
                        }

                        else -> {
                            anotherError = true
                            null
                        }
                    }
                } ?: emptyList()
            }

            // A page holding none of the given operations counts as done, so only pages that
            // include them can hold up completion.
            var allDone = true

            if (filteredResults.isNotEmpty()) {
                allDone = filteredResults.all { it.state == "done" }
            }

            if (!allDone) {
                Logger.main().v(TAG, "Not all operations done, operations: $filteredResults")
            }

            next = item.links.next?.href

            // There are three outcomes. An unfinished page sleeps and restarts, a finished page
            // with a next link falls through to fetch that link, and a finished last page builds
            // and emits the result.
            if (!allDone || next == null) {
                if (!allDone) {
                    try {
                        Logger.main().v(TAG, "Waiting for 500 millis")
                        Thread.sleep(500L)
                    } catch (e: InterruptedException) {
                        Logger.main().v(TAG, "Waiting for operations is cancelled")
                        // tryOnError delivers the error only if the emitter has not already ended.
                        emitter.tryOnError(e)
                        return
                    }
                    // Start again from the first page
                    next = null
                }
                if (allDone) {
                    // LOW_CLOUD_STORAGE takes precedence over ANOTHER_ERROR, which takes
                    // precedence over SUCCESS. Successful IDs are included in every case.
                    val result: OperationResult = when {
                        lowCloudStorage -> {
                            OperationResult(
                                OperationResult.Code.LOW_CLOUD_STORAGE,
                                numProcessedPhotos = successIds.size,
                                successfulPhotoItemIds = successIds.toList()
                            )
                        }

                        anotherError -> {
                            OperationResult(
                                OperationResult.Code.ANOTHER_ERROR,
                                numProcessedPhotos = successIds.size,
                                successfulPhotoItemIds = successIds.toList()
                            )
                        }

                        else -> {
                            OperationResult(
                                OperationResult.Code.SUCCESS,
                                numProcessedPhotos = successIds.size,
                                successfulPhotoItemIds = successIds.toList()
                            )
                        }
                    }
                    Logger.main().v(TAG, "Operation result code: ${result.code}")
                    emitter.onSuccess(result)
                    return
                }
            }
        } while (true)
    }
}
