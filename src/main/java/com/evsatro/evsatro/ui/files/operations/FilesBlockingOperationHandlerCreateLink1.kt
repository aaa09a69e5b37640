/*
 * Forwards a failure raised for a ShareItem action, together with that action, to
 * FilesBlockingOperationHandler.onOperationError.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCreateLink1(
    private val operation: FileAction.ShareItem
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
