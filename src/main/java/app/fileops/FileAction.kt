/*
 * Models each file operation as a subclass of a sealed type that carries its own payload, so a
 * when over FileAction can cover every case without an else branch.
 */
package app.fileops

import com.evsatro.cloudikefiles.core.dto.FileItem
import intentions.FileIntention

sealed class FileAction {
    /**
     * Copy and move accept a null destination and null items.
     */
    class CopyItems(val destination: String?, val items: List<FileItem>?) : FileAction()
    class MoveItems(val destination: String?, val items: List<FileItem>?) : FileAction()
    class ApplyIntention(val intention: FileIntention, val items: List<FileItem>) : FileAction()
    class DeleteItems(val items: List<FileItem>) : FileAction()
    class OpenItem(val item: FileItem?) : FileAction()
    class OpenFolder(val requestedPath: String?) : FileAction()
    class RenameItem(val newName: String?, val item: FileItem) : FileAction()
    class ShareItem(val item: FileItem) : FileAction()
    class ShareItems(val items: List<FileItem>) : FileAction()

}
