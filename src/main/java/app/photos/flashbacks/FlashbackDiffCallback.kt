/*
 * Tells DiffUtil how to compare photo items: same row by id, same content by the item's equals.
 */
package app.photos.flashbacks

import androidx.recyclerview.widget.DiffUtil
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

object FlashbackDiffCallback : DiffUtil.ItemCallback<PhotoItem>() {
    override fun areContentsTheSame(oldItem: PhotoItem, newItem: PhotoItem): Boolean {
        // Any difference by equals rebinds the same row.
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: PhotoItem, newItem: PhotoItem): Boolean {
        return oldItem.id == newItem.id
    }
}
