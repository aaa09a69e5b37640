/*
 * Forwards a failure from a copy, with its CopyItems action, to
 * FilesBlockingOperationHandler.onOperationError.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCopyFiles1(
    private val operation: FileAction.CopyItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
