package com.evsatro.evsatro.ui.files.operations

import operation.BlockingOperation

/**
 * Error callback for a cache download; passes the failure on with its operation.
 */
internal class FilesBlockingOperationHandlerDownloadToCache1(
    private val operation: BlockingOperation.ApplyIntention
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
