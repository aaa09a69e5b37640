package timing

object TimeConstants {
    // Monotonic reference point captured when this object is initialised.
    @JvmField
    val startNanos = System.nanoTime()
    /**
     * A compile-time constant, so its value is inlined into the code that uses it.
     */
    const val ZERO: Int = 0
}
