/*
 * Shows photos as timeline photo rows in a RecyclerView and diffs submitted lists with
 * FlashbackDiffCallback. Each row is a PhotoVH bound with the shared interaction controller and
 * the two mode values. Clicks and long clicks look the item up by position in currentList and
 * forward it, with its id, to the controller.
 */
package com.evsatro.evsatro.ui.photos.flashbacks

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsigma.mobilecloudbisnis.R
import app.photos.flashbacks.FlashbackDiffCallback

/**
 * FlashbackDiffCallback decides which rows change when a new list is submitted.
 */
class FlashbacksListAdapter : ListAdapter<PhotoItem, RecyclerView.ViewHolder>(FlashbackDiffCallback) {

    /**
     * Must be set before any row is clicked, because both click lambdas dereference it with !!.
     */
    var interactionController: ItemInteractionController? = null

    /**
     * Both modes are read only in onBindViewHolder, so a change shows on a row only once that row
     * is rebound.
     */
    var selectionMode: Int = 0
    var displayMode: Int = 0

    override fun getItemCount(): Int = currentList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates PhotoVH.
        holder as PhotoVH
        holder.bind(currentList[position], interactionController, displayMode, selectionMode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return PhotoVH(
            view = inflater.inflate(R.layout.timeline_photo_item, parent, false),
            onItemClick = { position: Int ->
                currentList[position]?.let {
                    interactionController!!.onItemClick(null, position, it, it.id)
                }
            },
            onItemLongClick = { position: Int ->
                val item = currentList[position]
                if (item != null) {
                    interactionController!!.onItemLongClick(position, item, item.id)
                } else false
            }
        )
    }
}
