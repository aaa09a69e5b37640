package timing

/**
 * Holds a [value] together with a [duration].
 */
data class TimedValue<T>(val value: T, val duration: Long) {

    /**
     * Replaces the generated data-class string only so the duration is shown formatted.
     */
    override fun toString(): String = "TimedValue(value=$value, duration=${DurationUtils.formatDuration(duration)})"
}
