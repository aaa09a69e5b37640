/*
 * Completion callback for a move: it receives no value, so it reports success with a null result.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerMoveFiles5(
    private val operation: FileAction.MoveItems
) : Function0<Unit> {
    override fun invoke() {
        FilesBlockingOperationHandler.onOperationSuccess(operation, null)
    }
}
