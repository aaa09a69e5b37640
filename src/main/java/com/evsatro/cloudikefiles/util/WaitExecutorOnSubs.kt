/*
 * Builds a Completable that finishes when the given executor terminates. Subscribing starts a
 * separate thread that blocks in awaitTermination; the stream completes on termination or when
 * that thread is interrupted, which happens when the subscription is cancelled.
 */
package com.evsatro.cloudikefiles.util

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class WaitExecutorOnSubs(
    private val executor: ExecutorService
) : CompletableOnSubscribe {

    private var waitingThread: Thread? = null

    override fun subscribe(emitter: CompletableEmitter) {
        waitingThread = Thread {
            try {
                // Returns only after shutdown has been requested and the running tasks have
                // finished, so completion needs a shutdown or a cancellation.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)
                emitter.onComplete()
            } catch (e: InterruptedException) {
                emitter.onComplete()
            }
        }
        // Interrupt the waiting thread once the subscription is cancelled
        emitter.setCancellable { waitingThread!!.interrupt() }
        waitingThread!!.start()
    }

}
