package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Completion callback for a copy; reports success with a null result.
 */
internal class FilesBlockingOperationHandlerCopyFiles5(
    private val operation: BlockingOperation.CopyItems
) : Function0<Unit> {
    override fun invoke() {
        FilesBlockingOperationHandler.onSuccess(operation, null)
    }
}
