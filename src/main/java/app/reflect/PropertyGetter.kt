package app.reflect

/**
 * Adds a direct get() for the value and a reset() operation.
 */
interface PropertyGetter<V> : Indexed<V>, jf.a_2<V> {
    fun reset()
    fun get(): V
}
