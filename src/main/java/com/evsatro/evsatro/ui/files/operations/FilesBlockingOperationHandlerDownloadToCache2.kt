/*
 * Turns the FileItems received for an ApplyIntention action into local Files and reports that list
 * as the action's success result.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import java.io.File
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerDownloadToCache2(
    private val operation: FileAction.ApplyIntention
) : Function1<List<FileItem>, Unit> {
    override fun invoke(p1: List<FileItem>) {
        // Example: the input has paths a, b and c, the action holds a and c, and c has no local
        // file, so the result is the File for a; input order is kept, and an empty input still
        // reports an empty list.
        val files = arrayListOf<File>()
        // Only the requested items are kept; items without a cached file are skipped
        p1.filter { fileItem -> operation.items.any { it.path == fileItem.path } }
            .map { it.getLocalFile() }
            .mapNotNullTo(files)
        { it }
        // The list is passed even when it is empty, so callers see success rather than an error.
        FilesBlockingOperationHandler.onOperationSuccess(operation, files)
    }
}
