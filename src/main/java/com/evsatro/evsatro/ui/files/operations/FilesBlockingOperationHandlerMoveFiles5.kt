package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Completion callback for a move; reports success with a null result.
 */
internal class FilesBlockingOperationHandlerMoveFiles5(
    private val operation: BlockingOperation.MoveItems
) : Function0<Unit> {
    override fun invoke() {
        FilesBlockingOperationHandler.onSuccess(operation, null)
    }
}
