/*
 * A dispatcher that sends each block either into the queue held by s or to
 * Dispatchers.Main.immediate, depending on whether the main dispatcher needs a dispatch and on s's
 * a and b flags.
 */
package androidx.lifecycle

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import task.TaskRunnable

/** Queues work while the queue is paused; otherwise hands it to the immediate main dispatcher. */
class d0_2 : CoroutineDispatcher() {
    @JvmField
    val s = f_2()

    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        if (Dispatchers.Main.immediate.isDispatchNeeded(context)) return true
        // When the main dispatcher would run inline, a dispatch is still reported as needed if s.b
        // is false and s.a is true, which matches the queueing branch in dispatch.
        return !s.b && s.a
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val dispatcher = Dispatchers.Main.immediate
        if (!dispatcher.isDispatchNeeded(context) && !s.b && s.a) {
            if (!s.d.offer(block)) {
                throw IllegalStateException("cannot enqueue any more runnables")
            }
            // s.a() runs only after offer succeeds; a rejected offer throws before it.
            s.a()
        } else {
            // The block is wrapped in a TaskRunnable with s and 2 before being posted.
            dispatcher.dispatch(context, TaskRunnable(s, 2, block))
        }
    }
}
