/*
 * Logs that link removal completed, then reports success for the ShareItems action with a null
 * result, since completion carries no value.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.evsatro.tool.logInfo
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerRemoveLink5(
    private val operation: FileAction.ShareItems
) : Function0<Unit> {
    override fun invoke() {
        logInfo("FilesBlockingOperationHandler", "removeLink onComplete", null)
        FilesBlockingOperationHandler.onOperationSuccess(operation, null)
    }
}
