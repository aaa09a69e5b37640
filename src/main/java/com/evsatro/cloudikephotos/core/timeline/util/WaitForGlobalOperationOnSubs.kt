/*
 * Blocks the subscribing thread until one global operation reports state "done", then pages
 * through its child operations to build an OperationResult. subscribe runs waitForGlobalOperation
 * first and runs collectOperationResults only after that returns normally. After each step it
 * stops if the emitter was disposed or the thread was interrupted. Every service call is wrapped
 * in withRetry and read synchronously with blockingGetUnwrap, so subscribe occupies its thread for
 * the whole wait.
 */
package com.evsatro.cloudikephotos.core.timeline.util

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.GlobalOperationDto
import com.evsatro.cloudikephotos.core.timeline.OperationResult

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class WaitForGlobalOperationOnSubs(
    private val globalOperation: GlobalOperationDto,
    private val userId: String,
    private val evsatroService: EvsatroService,
) : SingleOnSubscribe<OperationResult> {

    private val TAG = "PhWaitGlobalOper"

    /**
     * Polls the global operation by id once per second until its state equals "done". Disposal is
     * checked after each fetch and ends the loop without emitting. An interrupt during the sleep
     * restores the thread's interrupt flag and signals the error itself before returning.
     */
    private fun waitForGlobalOperation(emitter: SingleEmitter<OperationResult>) {
        var operationStatusDto: GlobalOperationDto
        do {
            operationStatusDto =
                evsatroService.getGlobalOperation(PhotoManager.token, userId, globalOperation.id)
                    .withRetry()
                    .blockingGetUnwrap()
            if (emitter.isDisposed) {
                Logger.main().v(TAG, "Waiting for operation is cancelled $operationStatusDto")
                return
            }
            if (operationStatusDto.state != "done") {
                try {
                    Logger.main().v(TAG, "Waiting for 1000 millis")
                    Thread.sleep(1000L)
                } catch (e: InterruptedException) {
                    // Restoring the flag lets subscribe see the interrupt and return without
                    // collecting results.
                    Thread.currentThread().interrupt()
                    Logger.main().v(TAG, "Waiting for operations is cancelled")
                    emitter.onError(e)
                    return
                }
            }
        } while (operationStatusDto.state != "done")
    }

    /**
     * Reads the child-operations link from the DTO given at construction, not from the polled
     * status, then follows the first page and each next link until none remains. Successful item
     * IDs go into a set, so an ID reported twice counts once. If the link is absent, the result is
     * SUCCESS with zero photos.
     */
    private fun collectOperationResults(emitter: SingleEmitter<OperationResult>): OperationResult {
        val childOperations = globalOperation.links.childOperations?.href
        var lowCloudStorage = false
        var anotherError = false
        childOperations?.let {
            val successIds = mutableSetOf<String>()
            var next: String? = null
            do {
                val item = (if (next == null) {
                    evsatroService.getChildrenOfGlobalOperation(PhotoManager.token, it).withRetry()
                } else {
                    evsatroService.getPhotoOperationsNext(PhotoManager.token, next).withRetry()
                }).blockingGetUnwrap()
                if (emitter.isDisposed) {
                    Logger.main().v(TAG, "Waiting for operations is cancelled")
                    return OperationResult.default()
                }
                // A 2xx output contributes its detail itemId if present, 402 sets lowCloudStorage,
                // and any other status sets anotherError. For example, statuses 200, 402 and 500
                // give one ID plus both flags.
                successIds += item.embedded.operations.flatMap { operation ->
                    operation.outputs?.mapNotNull { output ->
                        when {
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
                next = item.links.next?.href
            } while (next != null)
            // LOW_CLOUD_STORAGE takes precedence over ANOTHER_ERROR, which takes precedence over
            // SUCCESS. The successful IDs are reported in every case.
            return when {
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
        }
        return OperationResult(
            OperationResult.Code.SUCCESS,
            numProcessedPhotos = 0,
            successfulPhotoItemIds = emptyList()
        )
    }

    override fun subscribe(emitter: SingleEmitter<OperationResult>) {
        Logger.main().v(TAG, "Start waiting for global operation $globalOperation to complete for user $userId")
        waitForGlobalOperation(emitter)
        if (emitter.isDisposed || Thread.currentThread().isInterrupted) {
            Logger.main().v(TAG, "Waiting for operation is cancelled ${globalOperation.id}")
            // Calling onError disposes an RxJava emitter. This guard therefore keeps the sleep's
            // catch, which has already signalled an error, from being followed by a second one.
            if (!emitter.isDisposed && Thread.currentThread().isInterrupted) {
                emitter.onError(InterruptedException())
            }
            return
        }
        val result = collectOperationResults(emitter)
        if (emitter.isDisposed || Thread.currentThread().isInterrupted) {
            Logger.main().v(TAG, "Waiting for operation is cancelled ${globalOperation.id}")
            // A pending interrupt here turns the collected result into an InterruptedException
            // error.
            if (Thread.currentThread().isInterrupted) {
                emitter.onError(InterruptedException())
            }
            return
        }
        Logger.main().v(TAG, "Global operation is done: ${globalOperation.id}")
        emitter.onSuccess(result)
    }
}
