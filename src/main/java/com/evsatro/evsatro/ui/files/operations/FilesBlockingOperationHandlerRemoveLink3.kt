/*
 * Maps each FileItem to a Completable that removes its link through
 * FileManager.operations.deleteLink, logging the item first.
 */
package com.evsatro.evsatro.ui.files.operations

import io.reactivex.internal.operators.completable.CompletableFromSingle
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem

/**
 * This is an object because it needs no action state, so one shared instance serves every item.
 */
internal object FilesBlockingOperationHandlerRemoveLink3 : Function1<FileItem, CompletableFromSingle<*>> {
    override fun invoke(p1: FileItem): CompletableFromSingle<*> {
        logInfo("FilesBlockingOperationHandler", "removeLink item: $p1", null)
        return CompletableFromSingle(FileManager.operations.deleteLink(p1))
    }
}
