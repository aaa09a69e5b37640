/*
 * Passes a copy failure and its CopyItems action to onOperationError, the same way CopyFiles1
 * does.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCopyFiles4(
    private val operation: FileAction.CopyItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
