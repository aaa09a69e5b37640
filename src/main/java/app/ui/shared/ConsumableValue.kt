package app.ui.shared

/**
 * A value meant to be acted on once: the first getContentIfNotHandled takes it, later ones get
 * null. peekContent reads it without consuming.
 */
open class ConsumableValue<T>(var content: T?) {
    var consumed = false

    fun getContentIfNotHandled(): T? {
        if (consumed) return null
        consumed = true
        return content
    }

    fun peekContent(): T? = content
}
