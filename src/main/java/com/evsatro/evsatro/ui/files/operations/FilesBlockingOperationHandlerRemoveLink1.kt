package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for link removal; passes the failure on with its operation.
 */
internal class FilesBlockingOperationHandlerRemoveLink1(
    private val operation: BlockingOperation.RemoveLink
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
