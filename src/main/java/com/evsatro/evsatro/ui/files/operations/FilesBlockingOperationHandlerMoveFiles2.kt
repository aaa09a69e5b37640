/*
 * Reports a FileItem produced during a move to FilesBlockingOperationHandler.onOperationSuccess,
 * paired with its MoveItems action.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.cloudikefiles.core.dto.FileItem
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerMoveFiles2(
    private val operation: FileAction.MoveItems
) : Function1<FileItem, Unit> {
    override fun invoke(p1: FileItem) {
        FilesBlockingOperationHandler.onOperationSuccess(operation, p1)
    }
}
