/*
 * Reports success for an OpenFolder action by passing the FileItem it receives as the result to
 * FilesBlockingOperationHandler.onOperationSuccess.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.cloudikefiles.core.dto.FileItem
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCreateDirectory2(
    private val operation: FileAction.OpenFolder
) : Function1<FileItem, Unit> {
    override fun invoke(p1: FileItem) {
        FilesBlockingOperationHandler.onOperationSuccess(operation, p1)
    }
}
