package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Completion callback for a delete; reports success with a null result.
 */
internal class FilesBlockingOperationHandlerDeleteFileItems4(
    private val operation: BlockingOperation.DeleteItems
) : Function0<Unit> {
    override fun invoke() {
        FilesBlockingOperationHandler.onSuccess(operation, null)
    }
}
