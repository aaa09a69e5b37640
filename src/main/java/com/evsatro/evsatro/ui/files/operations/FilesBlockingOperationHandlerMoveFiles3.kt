package com.evsatro.evsatro.ui.files.operations

import ce.e_2
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import operation.BlockingOperation

/**
 * Moves one item into the operation's destination; the third argument is always passed as true.
 */
internal class FilesBlockingOperationHandlerMoveFiles3(
    private val operation: BlockingOperation.MoveItems
) : Function1<FileItem, e_2<*>> {
    override fun invoke(p1: FileItem): e_2<*> {
        return e_2(FileManager.operations.move(p1, operation.destination, true))
    }
}
