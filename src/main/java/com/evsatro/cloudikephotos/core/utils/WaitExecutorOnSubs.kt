/*
 * Turns executor termination into a Completable. Each subscription starts a new thread that blocks
 * until the executor terminates and then completes. Shutdown must be requested elsewhere for the
 * wait to end. An interruption, such as one caused by cancellation, also completes rather than
 * signalling an error.
 */
package com.evsatro.cloudikephotos.core.utils

import com.evsatro.cloudikelog.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class WaitExecutorOnSubs(private val executor: ExecutorService) : CompletableOnSubscribe {
    companion object {
        private const val TAG = "PhWaitExecutorOnSubs"
    }

    private var waitingThread: Thread? = null

    override fun subscribe(emitter: CompletableEmitter) {
        val thread = Thread {
            try {
                Logger.main().v(TAG, "Waiting for executor termination")
                // A timeout of Long.MAX_VALUE seconds means this waits with no practical limit.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)
                emitter.onComplete()
            } catch (e: InterruptedException) {
                Logger.main().e(TAG, "Interrupted during waiting for executor termination")
                emitter.onComplete()
            }
        }
        // Cancelling the subscription interrupts the waiting thread
        waitingThread = thread
        emitter.setCancellable { thread.interrupt() }
        thread.start()
    }
}
