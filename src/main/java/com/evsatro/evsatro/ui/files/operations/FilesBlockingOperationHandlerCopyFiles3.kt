/*
 * Turns one source FileItem into a copy into the action's destination by wrapping the Single from
 * FileManager.operations.copy as a Completable, which drops the emitted value.
 */
package com.evsatro.evsatro.ui.files.operations

import io.reactivex.internal.operators.completable.CompletableFromSingle
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerCopyFiles3(
    private val operation: FileAction.CopyItems
) : Function1<FileItem, CompletableFromSingle<*>> {
    override fun invoke(p1: FileItem): CompletableFromSingle<*> {
        // The !! throws when the action has no destination, before any copy starts.
        return CompletableFromSingle(FileManager.operations.copy(p1, operation.destination!!, true))
    }
}
