/*
 * Turns entered text into a child path of the given path and dispatches an OpenFolder action for
 * it through the blocking operation handler; empty text does nothing.
 */
package ui.files.listeners

import app.fileops.FileAction
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler

class RenameDialogListener(val path: String) : Dialogs.TextResultListener {

    override fun onTextEntered(text: String) {
        if (text.isNotEmpty()) {
            // Trailing slashes are stripped before joining, so path "/docs/" with text "a" gives
            // "/docs/a", and a path of only slashes gives "/a".
            val basePath = StringBuilder()
                .append(
                    path.dropLastWhile {
                        it == '/'
                    }
                )
                .append("/")
                .append(text)
                .toString()

            FilesBlockingOperationHandler.handle(FileAction.OpenFolder(basePath))
        }
    }

}
