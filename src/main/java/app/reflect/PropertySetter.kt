package app.reflect

/**
 * Setter-side property interface that also requires a clear() operation.
 */
interface PropertySetter<T, V> : Indexed<V>, jf.l_2<T, V> {
    fun clear()
}
