/*
 * Suspending entry points written in continuation-passing form: a starts a
 * RepeatOnLifecycleKt$repeatOnLifecycle$3 coroutine for the lifecycle, STARTED and the block
 * inside CloseableUtilsKt.closableScope, and b looks up the lifecycle from an owner and delegates
 * to a. Both return either COROUTINE_SUSPENDED or Unit.
 */
package androidx.lifecycle

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import scope.CloseableUtilsKt

object g0_2 {
    /** Runs [block] each time [lifecycle] reaches STARTED, unless it is already destroyed. */
    @JvmStatic
    fun a(lifecycle: Lifecycle, block: Function2<*, *, *>, continuation: Continuation<*>): Any? {
        val state = Lifecycle.State.STARTED
        // A destroyed lifecycle returns Unit at once, and no scope is started.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return Unit
        }
        val result = CloseableUtilsKt.closableScope(
            `RepeatOnLifecycleKt$repeatOnLifecycle$3`(lifecycle, state, block, null),
            continuation
        )
        // COROUTINE_SUSPENDED must be handed back unchanged so the caller suspends; any other
        // result means the work finished, and it is reported as Unit.
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }

    @JvmStatic
    fun b(owner: s_2, block: Function2<*, *, *>, continuation: Continuation<*>): Any? {
        // owner.x() supplies the t_2 that is then passed to a as the lifecycle.
        val lifecycle: t_2 = owner.x()
        val result = a(lifecycle, block, continuation)
        // Same suspension rule as in a: the marker passes through, and anything else becomes Unit.
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }
}
