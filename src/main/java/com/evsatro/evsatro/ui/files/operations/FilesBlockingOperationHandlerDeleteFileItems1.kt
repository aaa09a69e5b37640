/*
 * Forwards a failure raised while deleting items, together with the DeleteItems action, to
 * FilesBlockingOperationHandler.onOperationError.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerDeleteFileItems1(
    private val operation: FileAction.DeleteItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
