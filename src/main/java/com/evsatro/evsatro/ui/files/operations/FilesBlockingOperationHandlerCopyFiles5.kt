/*
 * Completion callback for a copy: it receives no value, so it reports success with a null result.
 */
package com.evsatro.evsatro.ui.files.operations

import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCopyFiles5(
    private val operation: FileAction.CopyItems
) : Function0<Unit> {
    override fun invoke() {
        FilesBlockingOperationHandler.onOperationSuccess(operation, null)
    }
}
