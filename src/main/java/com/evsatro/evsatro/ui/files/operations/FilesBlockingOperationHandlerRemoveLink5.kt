package com.evsatro.evsatro.ui.files.operations

import com.evsatro.evsatro.tool.logInfo
import operation.BlockingOperation

/**
 * Completion callback for link removal; it logs, then reports success with a null result.
 */
internal class FilesBlockingOperationHandlerRemoveLink5(
    private val operation: BlockingOperation.RemoveLink
) : Function0<Unit> {
    override fun invoke() {
        "FilesBlockingOperationHandler".logInfo("removeLink onComplete", null)
        FilesBlockingOperationHandler.onSuccess(operation, null)
    }
}
