/*
 * Reports a FileItem received during deletion to FilesBlockingOperationHandler.onOperationSuccess,
 * paired with the DeleteItems action it belongs to.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.cloudikefiles.core.dto.FileItem
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerDeleteFileItems2(
    private val operation: FileAction.DeleteItems
) : Function1<FileItem, Unit> {
    override fun invoke(p1: FileItem) {
        FilesBlockingOperationHandler.onOperationSuccess(operation, p1)
    }
}
