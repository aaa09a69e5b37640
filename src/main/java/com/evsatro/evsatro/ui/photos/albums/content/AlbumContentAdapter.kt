/*
 * Pages PhotoItem rows into PhotoVH holders that share the adapter's view mode, span count and
 * interaction controller. Clicks and long clicks resolve the adapter position to the current item
 * and forward it to the controller, while the diff callback decides which rows DiffUtil rebinds.
 */
package com.evsatro.evsatro.ui.photos.albums.content

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsigma.mobilecloudbisnis.R

class AlbumContentAdapter : PagingDataAdapter<PhotoItem, RecyclerView.ViewHolder>(diffCallback) {
    /**
     * Passed unchanged to every bind together with spanCount; changing it alone does not rebind
     * rows already shown.
     */
    var viewMode = 0

    var spanCount = 0
    /**
     * Must be set before any click arrives: both click lambdas dereference it with !!.
     */
    var itemInteractionController: ItemInteractionController? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PhotoVH).bind(getItem(position), itemInteractionController, viewMode, spanCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return PhotoVH(
            inflater.inflate(R.layout.timeline_photo_item, parent, false),
            {
                val item = getItem(it)
                // Positions whose item is still null are skipped without reaching the controller.
                item?.run {
                    itemInteractionController!!.onItemClick(
                        null, it, this, this.id
                    )
                }
            }) {
            val item = getItem(it)
            // Yields false for a null item without calling the controller.
            item != null && itemInteractionController!!.onItemLongClick(
                position = it,
                item = item,
                id = item.id
            )
        }
    }

    companion object {
        val diffCallback = DiffCallback()
    }

    /**
     * areItemsTheSame pairs items by id only; areContentsTheSame requires the whole PhotoItem to
     * be equal.
     */
    class DiffCallback : DiffUtil.ItemCallback<PhotoItem>() {
        override fun areContentsTheSame(oldPhotoItem: PhotoItem, newPhotoItem: PhotoItem): Boolean {
            return oldPhotoItem == newPhotoItem
        }

        override fun areItemsTheSame(oldPhotoItem: PhotoItem, newPhotoItem: PhotoItem): Boolean {
            return oldPhotoItem.id == newPhotoItem.id
        }
    }
}
