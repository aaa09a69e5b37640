/*
 * Forwards a value to the wrapped observer once per pending flag, skipping values already marked
 * consumed.
 */
package app.ui.shared

import androidx.lifecycle.Observer

internal class PendingObserver<T: ConsumableValue<*>>(
    val observer: Observer<in T>
): Observer<T> {
    var pending = false

    override fun onChanged(value: T) {
        if (pending && value?.consumed != true) {
            pending = false
            observer.onChanged(value)
        }
    }
}
