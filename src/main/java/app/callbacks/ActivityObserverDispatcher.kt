/*
 * Observer that passes each changed value unchanged to the callback; both branches of kind do the
 * same thing.
 */
package app.callbacks

import androidx.lifecycle.Observer

class ActivityObserverDispatcher(
    val kind: Int,
    val callback: Function1<Any?, Any?>
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> callback.invoke(value)
            else -> {
                callback.invoke(value)
            }
        }
    }
}
