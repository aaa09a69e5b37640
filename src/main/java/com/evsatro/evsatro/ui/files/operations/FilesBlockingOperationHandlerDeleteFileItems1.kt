package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for a delete; passes the failure on with its operation.
 */
internal class FilesBlockingOperationHandlerDeleteFileItems1(
    private val operation: BlockingOperation.DeleteItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
