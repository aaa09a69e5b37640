/*
 * Reports a FileItem produced during a copy to FilesBlockingOperationHandler.onOperationSuccess,
 * paired with its CopyItems action.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.cloudikefiles.core.dto.FileItem
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCopyFiles2(
    private val operation: FileAction.CopyItems
) : Function1<FileItem, Unit> {
    override fun invoke(p1: FileItem) {
        FilesBlockingOperationHandler.onOperationSuccess(operation, p1)
    }
}
