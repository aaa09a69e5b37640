/*
 * Logs that link removal failed, then forwards the throwable and the ShareItems action to
 * onOperationError; the log message leaves out the throwable.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.evsatro.tool.logInfo
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerRemoveLink4(
    private val operation: FileAction.ShareItems
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        logInfo("FilesBlockingOperationHandler", "removeLink onError", null)
        FilesBlockingOperationHandler.onOperationError(operation, p1)
    }
}
