package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for a copy; passes the failure on with its operation.
 */
internal class FilesBlockingOperationHandlerCopyFiles1(
    private val operation: BlockingOperation.CopyItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
