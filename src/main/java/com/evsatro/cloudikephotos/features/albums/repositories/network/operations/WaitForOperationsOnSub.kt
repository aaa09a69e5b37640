/*
 * Waits, as the body of an RxJava Completable, until every operation listed for an album reports
 * state "done". It blocks the subscribing thread and polls the album operations link one page at a
 * time, up to 500 items per page. A pass stops at the first page with an unfinished operation,
 * logs a summary of states, sleeps 500 ms and starts the next pass. subscribe runs the loop and
 * turns a normal return into completion and any thrown error into an error signal.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.operations

import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumService
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class WaitForOperationsOnSub(private val albumOperationsLink: String,
                             private val firstOperationTimestamp: Long, private val service: AlbumService,
                             private val logger: TargetLogger) : CompletableOnSubscribe {
    companion object {
        private const val CHIPS = "Wait for operation"

        private const val OPERATION_LIST_MAX = 500 //items
    }

    /**
     * Blocking loop that ends only when a pass sees all pages done, the emitter is disposed, the
     * sleep is interrupted, or a fetch throws.
     */
    private fun waitForOperations(emitter: CompletableEmitter) {
        val start = System.currentTimeMillis()

        logger.logV("Start waiting for operations to complete for an album", CHIPS)
        while (true) {
            // Every pass starts again from the first page of operations
            var next: String? = albumOperationsLink
            var allDone = true
            do {
                val res = service.getAlbumOperations(
                    next ?: "",
                    OPERATION_LIST_MAX,
                    firstOperationTimestamp
                ).withRetry().blockingGetUnwrap()
                // Checked after each blocking page fetch, so a disposed subscriber ends the wait
                // without fetching further pages.
                if (emitter.isDisposed) {
                    logger.logV("Waiting for operations is cancelled", CHIPS)
                    return
                }
                val ops = res.embedded.operations
                val arr = ops.let { listOps ->
                    listOps.any {
                        it.state != "done"
                    }
                }
                // Summary lists each state once, in order of first appearance, with its count. For
                // example, states done, done, pending give "  [done - 2]  [pending - 1]", followed
                // by every operation sorted by state name.
                if (arr) {
                    val uniqueStates = HashSet<String>()
                    val states = ArrayList<PhotoOperationDto>()
                    ops.forEach {
                        if (uniqueStates.add(it.state)) {
                            states.add(it)
                        }
                    }
                    var statesMsg = ""
                    states.forEach {
                        statesMsg += "  [${it.state} - ${ops.count { op -> op.state == it.state }}]"
                    }
                    val sortOps = ops.sortedBy { op -> op.state }
                    var indx = 0
                    var sortOpsMsg = ""
                    sortOps.forEach {
                        sortOpsMsg += "\n        ${++indx}. State '${it.state}' - action '${it.action}'"
                    }
                    logger.logV(
                        "Not all operations done for album\n" +
                                "   total operations - ${ops.size}" +
                                statesMsg + sortOpsMsg,
                        CHIPS
                    )
                }
                // Once a page has unfinished operations, allDone stays false, the do-while stops
                // paging and control goes to the sleep.
                allDone = allDone && !arr
                next = res.links.next?.href
            } while (allDone && next != null)

            if (allDone) {
                val elapsed = System.currentTimeMillis() - start
                logger.logV(
                    "All operations done for album." +
                            "Elapsed time - ${beautyTime(elapsed)} [$elapsed millis]", CHIPS
                )
                return
            }
            try {
                logger.logV("Waiting for 500 millis, album", CHIPS)
                // An interrupt during the sleep, such as one from a scheduler cancelling the work,
                // is reported as an error rather than completion.
                Thread.sleep(500L)
            } catch (e: InterruptedException) {
                logger.logV("Waiting for operations is cancelled", CHIPS)
                emitter.onError(e)
                return
            }
        }
    }

    /**
     * Any exception from fetching, including a failed retry, reaches the subscriber through
     * onError.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        try {
            waitForOperations(emitter)
            emitter.onComplete()
        } catch (t: Throwable) {
            emitter.onError(t)
        }
    }
}
