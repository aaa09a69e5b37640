/*
 * RxJava Consumer adapter where the kind value never changes the outcome: each branch forwards the
 * received value to the callback.
 */
package ui.files.listeners

class ViewLambdaConsumer(val kind: Int, val callback: (arg: Any) -> Unit) : io.reactivex.functions.Consumer<Any> {

    override fun accept(value: Any) = when (kind) {
        0 -> callback(value)
        1 -> callback(value)
        2 -> callback(value)
        3 -> callback(value)
        else -> callback(value)
    }
}
