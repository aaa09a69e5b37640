package androidx.lifecycle

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.flow.c_2

object h_2 {
    /** Wraps [flow] in a [CoroutineLiveData] with a 5 second timeout. */
    @JvmStatic
    fun <T> a(flow: c_2<T>): CoroutineLiveData<T> {
        // No extra context elements are added.
        val context = EmptyCoroutineContext
        val block = `FlowLiveDataConversions$asLiveData$1`(flow, null)
        return CoroutineLiveData(context, 5000L, block)
    }
}
