package com.evsatro.evsatro.ui.files.operations

import ce.e_2
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import operation.BlockingOperation

/**
 * Copies one item into the operation's destination; the third argument is always passed as true.
 */
internal class FilesBlockingOperationHandlerCopyFiles3(
    private val operation: BlockingOperation.CopyItems
) : Function1<FileItem, e_2<*>> {
    override fun invoke(p1: FileItem): e_2<*> {
        return e_2(FileManager.operations.copy(p1, operation.destination, true))
    }
}
