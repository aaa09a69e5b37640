/*
 * Completion callback for deletion: it takes no value, so it reports success for the DeleteItems
 * action with null.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerDeleteFileItems4(
    private val operation: FileAction.DeleteItems
) : Function0<Unit> {
    override fun invoke() {
        FilesBlockingOperationHandler.onOperationSuccess(operation, null)
    }
}
