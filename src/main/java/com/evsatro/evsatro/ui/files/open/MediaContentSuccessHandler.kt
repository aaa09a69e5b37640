/*
 * Filters each directory emission for FilesMediaVM, keeping images and videos that are not
 * OperationUpload entries. It assigns value directly, which must happen on the main thread.
 */
package com.evsatro.evsatro.ui.files.open

import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.evsatro.evsatro.ui.files.utils.isImage
import com.evsatro.evsatro.ui.files.utils.isVideo

internal class MediaContentSuccessHandler(private val vm: FilesMediaVM) : (List<FileItem>) -> Unit {
    override fun invoke(files: List<FileItem>) {
        vm.mutableFiles.value = files
            .filter { it.operation !is OperationUpload && (it.isImage() || it.isVideo()) }
    }
}
