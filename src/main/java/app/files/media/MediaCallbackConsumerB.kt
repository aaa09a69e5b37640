package app.files.media

import xd.e_2

class MediaCallbackConsumerB(
    private val callback: (Any?) -> Unit,
) : e_2<Any> {

    /**
     * Passes each value through unchanged, null included.
     */
    override fun accept(p0: Any?) {
        callback(p0)
    }
}
