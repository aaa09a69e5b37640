package com.evsatro.evsatro.ui.files.operations

import com.evsatro.evsatro.tool.logInfo
import operation.BlockingOperation

/**
 * It logs before forwarding, so the entry is written even if onError throws.
 */
internal class FilesBlockingOperationHandlerRemoveLink4(
    private val operation: BlockingOperation.RemoveLink
) : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        "FilesBlockingOperationHandler".logInfo("removeLink onError", null)
        FilesBlockingOperationHandler.onError(operation, p1)
    }
}
