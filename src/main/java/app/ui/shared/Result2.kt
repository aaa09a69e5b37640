package app.ui.shared

/**
 * Every state carries a value, and only Failure requires an error.
 */
sealed class Result2<T>(val value: T) {
    class Ready<T>(value: T): Result2<T>(value)
    class Loading<T>(value: T, val metadata: Any?): Result2<T>(value)
    class Success<T>(value: T, val metadata: Any?): Result2<T>(value)
    class Failure<T>(value: T, val error: Throwable): Result2<T>(value)
}
