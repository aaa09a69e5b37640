/*
 * Dialog callback that, when confirmed, cancels the upload for the item's path through the shared
 * uploader; dismissal does nothing.
 */
package ui.files.listeners

import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem

class FileCancelDialogListener(val item: FileItem) : Dialogs.DialogCallback {
    override fun onPositiveClick() {
        FileManager.uploader.cancelFile(item.path)
    }

    override fun onDismissed() {}
}
