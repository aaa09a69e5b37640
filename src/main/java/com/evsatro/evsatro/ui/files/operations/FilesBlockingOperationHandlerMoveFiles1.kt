package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for a move; passes the failure on with its operation.
 */
internal class FilesBlockingOperationHandlerMoveFiles1(
    private val operation: BlockingOperation.MoveItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
