/*
 * Turns one source FileItem into a move to the action's destination by wrapping the Single from
 * FileManager.operations.move as a Completable, which drops the emitted value.
 */
package com.evsatro.evsatro.ui.files.operations

import io.reactivex.internal.operators.completable.CompletableFromSingle
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import app.fileops.FileAction

internal class FilesBlockingOperationHandlerMoveFiles3(
    private val operation: FileAction.MoveItems
) : Function1<FileItem, CompletableFromSingle<*>> {
    override fun invoke(p1: FileItem): CompletableFromSingle<*> {
        // The !! throws when the action has no destination, before any move starts.
        return CompletableFromSingle(FileManager.operations.move(p1, operation.destination!!, true))
    }
}
