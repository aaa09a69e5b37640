package diff

import androidx.recyclerview.widget.DiffUtil
import com.evsatro.cloudikefiles.core.dto.FileItem

/**
 * Items are the same file when their paths match; a changed field (name, status, operation
 * progress) makes the row rebind.
 */
object FileItemDiffCallback : DiffUtil.ItemCallback<FileItem>() {
    override fun areItemsTheSame(oldItem: FileItem, newItem: FileItem): Boolean =
        oldItem.path == newItem.path

    override fun areContentsTheSame(oldItem: FileItem, newItem: FileItem): Boolean =
        oldItem == newItem
}
