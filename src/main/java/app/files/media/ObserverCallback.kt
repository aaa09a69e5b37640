/*
 * LiveData Observer that hands every changed value to callback.
 */
package app.files.media

import androidx.lifecycle.Observer

class ObserverCallback(private val callback: (Any?) -> Unit) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        callback(it)
    }
}
