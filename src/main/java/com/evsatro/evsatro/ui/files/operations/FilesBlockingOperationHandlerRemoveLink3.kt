package com.evsatro.evsatro.ui.files.operations

import ce.e_2
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem

/**
 * It holds no operation, so one shared object serves every item.
 */
internal object FilesBlockingOperationHandlerRemoveLink3 : Function1<FileItem, e_2<*>> {
    override fun invoke(p1: FileItem): e_2<*> {
        "FilesBlockingOperationHandler".logInfo("removeLink item: $p1", null)
        return e_2(FileManager.operations.deleteLink(p1))
    }
}
