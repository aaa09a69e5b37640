/*
 * Forwards every observed value, null included, to the wrapped function.
 */
package app.photos.listeners

import androidx.lifecycle.Observer

class FunctionObserver(val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
