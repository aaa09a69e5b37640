package ui.files.listeners

class FilterLambdaConsumer(val kind: Int, val callback: (arg: Any) -> Unit) : io.reactivex.functions.Consumer<Any> {

    /**
     * Every kind invokes the callback the same way with the same argument.
     */
    override fun accept(o: Any) = when (kind) {
        0 -> callback(o)
        1 -> callback(o)
        2 -> callback(o)
        else -> callback(o)
    }
}
