package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for directory creation; passes the failure on with its operation.
 */
internal class FilesBlockingOperationHandlerCreateDirectory1(
    private val operation: BlockingOperation.CreateDirectory
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
