package app.files.media

import xd.e_2

class SwitchConsumer(
    private val kind: Int,
    private val callback: (Any?) -> Unit,
) : e_2<Any> {

    // Every kind forwards the value to the same callback
    override fun accept(any: Any) {
        callback(any)
    }
}
