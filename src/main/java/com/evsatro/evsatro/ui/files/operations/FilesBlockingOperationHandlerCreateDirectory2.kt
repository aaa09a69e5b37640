package com.evsatro.evsatro.ui.files.operations

import com.evsatro.cloudikefiles.core.dto.FileItem
import operation.BlockingOperation

/**
 * Success callback for directory creation; reports the item it receives with its operation.
 */
internal class FilesBlockingOperationHandlerCreateDirectory2(
    private val operation: BlockingOperation.CreateDirectory
) : Function1<FileItem, Unit> {
    override fun invoke(p1: FileItem) {
        FilesBlockingOperationHandler.onSuccess(operation, p1)
    }
}
