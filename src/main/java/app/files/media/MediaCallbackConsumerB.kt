/*
 * A second RxJava Consumer that forwards every value, including null, to callback.
 */
package app.files.media

import io.reactivex.functions.Consumer

class MediaCallbackConsumerB(
    private val callback: (Any?) -> Unit,
) : Consumer<Any?> {

    override fun accept(value: Any?) {
        callback(value)
    }
}
