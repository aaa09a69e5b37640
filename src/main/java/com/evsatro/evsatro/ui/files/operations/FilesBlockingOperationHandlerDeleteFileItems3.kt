package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * A second error callback for a delete, forwarding the same way as the first.
 */
internal class FilesBlockingOperationHandlerDeleteFileItems3(
    private val operation: BlockingOperation.DeleteItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
