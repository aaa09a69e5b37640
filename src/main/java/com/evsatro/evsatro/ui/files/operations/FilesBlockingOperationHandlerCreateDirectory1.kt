/*
 * Forwards an error raised for an OpenFolder action to
 * FilesBlockingOperationHandler.onOperationError, with the action attached.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCreateDirectory1(
    private val operation: FileAction.OpenFolder
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
