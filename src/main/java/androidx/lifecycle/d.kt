/*
 * A CoroutineScope that can be closed: its context is the one passed in, and close() passes that
 * context with a null cause to AppRuntime.cancel.
 */
package androidx.lifecycle

import java.io.Closeable

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

import runtime.AppRuntime

class d(context: CoroutineContext) : Closeable, CoroutineScope {
    @JvmField
    val b: CoroutineContext = context

    override val coroutineContext: CoroutineContext
        get() = b

    override fun close() {
        AppRuntime.cancel(b, null)
    }
}
