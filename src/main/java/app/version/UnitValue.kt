package app.version

/**
 * "Singleton", который по `toString()` возвращает "kotlin.Unit".
 */
object UnitValue {

    /**
     * Matches the text Kotlin prints for Unit.
     */
    override fun toString(): String = "kotlin.Unit"
}
