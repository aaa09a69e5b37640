/*
 * Holds the inputs for running a suspend block against a CoroutineLiveData: the live data, the
 * block, a timeout in milliseconds, the scope and a completion callback; fields f and g start
 * null.
 */
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.a1_2
import kotlinx.coroutines.q1_2

class b_2<T>(
    liveData: CoroutineLiveData<T>,
    block: suspend x_2<T>.() -> Unit,
    timeoutInMs: Long,
    scope: kotlinx.coroutines.internal.d,
    onDone: () -> Unit
) {
    @JvmField
    var f: a1_2? = null

    @JvmField
    var g: q1_2? = null

    @JvmField
    val a: CoroutineLiveData<T> = liveData

    @JvmField
    val b: suspend x_2<T>.() -> Unit = block

    @JvmField
    val c: Long = timeoutInMs

    @JvmField
    val d: CoroutineScope = scope

    @JvmField
    val e: () -> Unit = onDone
}
