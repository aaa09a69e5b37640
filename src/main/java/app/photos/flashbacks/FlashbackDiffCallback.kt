package app.photos.flashbacks

import androidx.recyclerview.widget.n
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

object FlashbackDiffCallback : n.e_2<PhotoItem>() {
    /**
     * Contents match only when the whole items are equal.
     */
    override fun a(oldItem: PhotoItem, newItem: PhotoItem): Boolean {
        return oldItem == newItem
    }

    /**
     * Two items are the same entry when their ids match.
     */
    override fun b(oldItem: PhotoItem, newItem: PhotoItem): Boolean {
        return oldItem.id == newItem.id
    }
}
