package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * A second error callback for a copy, forwarding the same way as the first.
 */
internal class FilesBlockingOperationHandlerCopyFiles4(
    private val operation: BlockingOperation.CopyItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
