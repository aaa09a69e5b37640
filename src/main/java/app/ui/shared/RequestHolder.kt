package app.ui.shared

import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable

/**
 * Runs one blocking operation at a time and reports its course through state, in the terms that
 * OperationsBaseFragment.handleEvent reads: Success while it runs (with progress as metadata),
 * Loading when it is done (with its result as metadata), Failure with the error, and Ready when it
 * was cancelled.
 */
abstract class RequestHolder<T> {

    val state = MutableLiveData<ConsumableEvent<OperationState<T>>>()

    /** The subscription of the running operation. */
    var disposable: Disposable? = null

    /** The running operation, null when none runs. */
    var activeOperation: T? = null

    /** Starts the request of one operation; null when it finished at once. */
    open fun createRequest(operation: T): Disposable? = null

    /** Starts the operation and reports it as running. */
    open fun handle(operation: T): Disposable? {
        activeOperation = operation
        state.value = ConsumableEvent(OperationState.Success(operation, null))
        disposable = createRequest(operation)
        return disposable
    }

    open fun cancelOperation(data: T) {
        disposable?.dispose()
        state.value = ConsumableEvent(OperationState.Ready(data))
        activeOperation = null
    }

    fun onOperationProgress(operation: T, progress: Any?) {
        state.postValue(ConsumableEvent(OperationState.Success(operation, progress)))
    }

    fun onOperationSuccess(operation: T, metadata: Any? = null) {
        activeOperation = null
        state.postValue(ConsumableEvent(OperationState.Loading(operation, metadata)))
    }

    fun onOperationError(operation: T, error: Throwable) {
        activeOperation = null
        state.postValue(ConsumableEvent(OperationState.Failure(operation, error)))
    }
}
