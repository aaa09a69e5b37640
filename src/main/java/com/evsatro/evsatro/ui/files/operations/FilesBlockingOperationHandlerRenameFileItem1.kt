package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for a rename; passes the failure on with its operation.
 */
internal class FilesBlockingOperationHandlerRenameFileItem1(
    private val operation: BlockingOperation.RenameItem
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
