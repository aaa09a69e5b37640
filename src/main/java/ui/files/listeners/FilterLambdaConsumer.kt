/*
 * Wraps a lambda as an RxJava Consumer; every kind value, unlisted ones included, passes the
 * received value straight to the callback.
 */
package ui.files.listeners

class FilterLambdaConsumer(val kind: Int, val callback: (arg: Any) -> Unit) : io.reactivex.functions.Consumer<Any> {

    override fun accept(value: Any) = when (kind) {
        0 -> callback(value)
        1 -> callback(value)
        2 -> callback(value)
        else -> callback(value)
    }
}
