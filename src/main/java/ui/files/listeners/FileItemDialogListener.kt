/*
 * Dialog callback for one file item: a confirm click stops the item's pending work, and entered
 * text renames it through the blocking operation handler.
 */
package ui.files.listeners

import app.fileops.FileAction
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem

class FileItemDialogListener(val item: FileItem) : Dialogs.DialogCallback,
    Dialogs.TextResultListener {
    override fun onPositiveClick() {
        // While offline processing is under way, confirming removes the item from offline storage
        // instead of cancelling its download.
        if (item.offlineStatus == FileItem.OfflineStatus.PROCESSING) {
            FileManager.offline.removeFile(item)
        } else {
            FileManager.downloader.cancelFile(item)
        }
    }

    override fun onDismissed() {}

    override fun onTextEntered(text: String) {
        // Empty text or an unchanged name dispatches no rename.
        if (text.isNotEmpty() && item.name != text) {
            FilesBlockingOperationHandler.handle(FileAction.RenameItem(text, item))
        }
    }

}
