/*
 * Passes a move failure and its MoveItems action to onOperationError, the same way MoveFiles1
 * does.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerMoveFiles4(
    private val operation: FileAction.MoveItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
