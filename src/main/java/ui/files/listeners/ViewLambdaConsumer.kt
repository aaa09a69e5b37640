package ui.files.listeners

class ViewLambdaConsumer(val kind: Int, val callback: (arg: Any) -> Unit) : io.reactivex.functions.Consumer<Any> {

    /**
     * All branches are identical, so kind never changes what accept does.
     */
    override fun accept(o: Any) = when (kind) {
        0 -> callback(o)
        1 -> callback(o)
        2 -> callback(o)
        3 -> callback(o)
        else -> callback(o)
    }
}
