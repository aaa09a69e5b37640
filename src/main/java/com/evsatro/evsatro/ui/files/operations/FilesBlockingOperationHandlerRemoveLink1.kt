/*
 * Forwards a failure raised for a ShareItems action, together with that action, to
 * FilesBlockingOperationHandler.onOperationError.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerRemoveLink1(
    private val operation: FileAction.ShareItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
