package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for link creation; it takes a ShareItem operation.
 */
internal class FilesBlockingOperationHandlerCreateLink1(
    private val operation: BlockingOperation.ShareItem
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
