/*
 * Passes a deletion failure and its DeleteItems action to onOperationError, the same way
 * DeleteFileItems1 does.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerDeleteFileItems3(
    private val operation: FileAction.DeleteItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
