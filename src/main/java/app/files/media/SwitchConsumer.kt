package app.files.media

import io.reactivex.functions.Consumer

class SwitchConsumer(
    private val kind: Int,
    private val callback: (Any?) -> Unit,
) : Consumer<Any> {

    // Every kind forwards the value to the same callback
    override fun accept(any: Any) {
        callback(any)
    }
}
