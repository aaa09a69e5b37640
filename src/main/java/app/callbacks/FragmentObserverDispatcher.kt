/*
 * Observer that hands each LiveData change to one callback and discards the callback's return
 * value. kind picks one of ten numbered branches or a fallback, so a negative or out-of-range kind
 * still reaches the callback. The value type is Any?, so no type is checked before the callback
 * receives it.
 */
package app.callbacks

import androidx.lifecycle.Observer

class FragmentObserverDispatcher(
    val kind: Int,
    val callback: Function1<Any?, Any?>
) : Observer<Any?> {
    // Every kind forwards the value unchanged.
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> callback.invoke(value)
            1 -> {
                callback.invoke(value)
            }
            2 -> {
                callback.invoke(value)
            }
            3 -> {
                callback.invoke(value)
            }
            4 -> {
                callback.invoke(value)
            }
            5 -> {
                callback.invoke(value)
            }
            6 -> {
                callback.invoke(value)
            }
            7 -> {
                callback.invoke(value)
            }
            8 -> {
                callback.invoke(value)
            }
            9 -> {
                callback.invoke(value)
            }
            else -> {
                callback.invoke(value)
            }
        }
    }
}
