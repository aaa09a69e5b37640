/*
 * Stages of one operation, each carrying it as value; RequestHolder posts Success while it runs,
 * Loading once done.
 */
package app.ui.shared

sealed class OperationState<T>(val value: T) {
    class Ready<T>(value: T): OperationState<T>(value)
    class Loading<T>(value: T, val metadata: Any?): OperationState<T>(value)
    class Success<T>(value: T, val metadata: Any?): OperationState<T>(value)
    class Failure<T>(value: T, val error: Throwable): OperationState<T>(value)
}
