package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * A second error callback for a move, forwarding the same way as the first.
 */
internal class FilesBlockingOperationHandlerMoveFiles4(
    private val operation: BlockingOperation.MoveItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
