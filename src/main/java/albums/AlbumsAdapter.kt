/*
 * Binds paged albums to list rows, each showing a rounded Glide cover, title, photo count and date
 * range, with a placeholder when data or cover is absent. A positive widthFraction sizes rows as a
 * fraction of the parent for a horizontal strip. In multiple-choice mode the adapter reads each
 * album's selection and stored animation state from the interaction controller. It then grows or
 * shrinks the cover padding once through AlbumCoverAnimatorListener and records the new state, so
 * rebinding does not replay the animation.
 */
package albums

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.getDrawable
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import dates.formatDateRange
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlinx.android.synthetic.main.albums_list_item.view.*

class AlbumsAdapter :
    PagingDataAdapter<AlbumItem, RecyclerView.ViewHolder>(diffCallback) {

    companion object {
        /**
         * areItemsTheSame treats albums with the same id as one item. areContentsTheSame redraws it
         * unless the two albums are fully equal.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<AlbumItem>() {
            override fun areContentsTheSame(oldItem: AlbumItem, newItem: AlbumItem): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(oldItem: AlbumItem, newItem: AlbumItem): Boolean {
                return oldItem.id == newItem.id
            }
        }
    }

    // Copied onto each holder on bind. While it is null, rows get no click binding and their
    // selection visuals are left as they were.
    var interactionController: ItemInteractionController? = null

    // Square pixel size requested for each cover load.
    var imageSize = 0
    // Fraction of the parent width each row takes; for example, 0.4 with a 1080 px parent gives
    // 432 px rows. A value of 0 keeps the layout's own width and padding.
    var widthFraction: Float = 0f

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // In horizontal mode, the last item gets an end margin equal to its start padding. The
        // item's own end padding is zeroed in onCreateViewHolder.
        if (widthFraction > 0f) {
            val params = holder.itemView.layoutParams as RecyclerView.LayoutParams
            // Holders are recycled, so every row other than the last resets the margin to 0.
            // Otherwise a row that was once last would keep its extra gap.
            params.setMarginEnd(if (pos == itemCount - 1) holder.itemView.paddingStart else 0)
        }
        // Every holder comes from onCreateViewHolder, which only builds AlbumViewHolder.
        val albumHolder = holder as AlbumViewHolder
        val item = getItem(pos)
        albumHolder.interactionController = interactionController
        val placeholder = getDrawable(R.drawable.ic_album_placeholder)
        val itemView = albumHolder.itemView
        // Paging yields null for items not loaded yet. The row is blanked and returns before any
        // controller binding.
        if (item == null) {
            Glide.with(itemView).load(placeholder).into(itemView.album_cover)
            itemView.album_title.text = ""
            itemView.album_count_items.text = ""
            itemView.album_date.text = ""
            return
        }

        // Only the first cover is shown.
        val cover: PhotoItem? = if (item.covers.isNotEmpty()) item.covers[0] else null
        // An album with zero photos shows the placeholder even if covers are listed.
        if (cover != null && item.photoCount != 0) {
            val request = PhotosHelper.createPhotoRequest(itemView, cover, 8)
            // If no request can be built, the cover view shows the placeholder.
            if (request != null) {
                request.override(imageSize, imageSize)
                request.placeholder(placeholder)
                request.transform(CenterCrop(), RoundedCorners(AlbumViewHolder.coverCornerRadius))
                request.into(itemView.album_cover)
            } else {
                Glide.with(itemView).load(placeholder).into(itemView.album_cover)
            }
        } else {
            Glide.with(itemView).load(placeholder).into(itemView.album_cover)
        }
        itemView.album_title.text =
            if (item.description.isNullOrEmpty()) getString(R.string.l_common_untitledAlbum, null)
            else item.description
        itemView.album_count_items.text = item.photoCount.toString()
        // Only a pair of zero timestamps counts as having no dates; if just one is zero, the range
        // is still formatted.
        if (item.firstPhotoCreatedAt == 0L && item.lastPhotoCreatedAt == 0L) {
            itemView.album_date.text = ""
        } else {
            itemView.album_date.text =
                formatDateRange(item.firstPhotoCreatedAt, item.lastPhotoCreatedAt)
        }

        // Without a controller, the row is neither clickable nor given selection visuals.
        val controller = albumHolder.interactionController ?: return
        controller.bindItem(itemView.layout_clickable, pos, item, item.id)
        if (albumHolder.interactionController!!.isMultipleChoice()) {
            val selected = albumHolder.interactionController!!.isSelected(item.id)
            val state = albumHolder.interactionController!!.getAnimData(item.id)
            // Each selection change is animated only once
            val animateIn: Boolean
            val animateOut: Boolean
            // Trace: selected with state (false, true) animates in and stores (true, false), and
            // the next bind with (true, false) stays static. Deselected with (true, false)
            // animates out and stores (false, true). With no stored state, nothing animates.
            if (selected) {
                animateIn = state != null && !state.selected
                animateOut = false
            } else {
                animateOut = state != null && !state.highlighted
                animateIn = false
            }
            itemView.checkbox_selected.setVisibleOrGone(true)
            itemView.checkbox_selected.isChecked = selected
            var padding = AlbumViewHolder.coverPadding
            var animator: ValueAnimator? = null
            if (animateIn) {
                albumHolder.interactionController!!.setAnimData(
                    item.id,
                    ItemInteractionController.SelectionState(true, false)
                )
                // The padding grows from 0 to full as the checkbox pops in from scale 0.
                animator = ValueAnimator.ofInt(0, padding)
                itemView.checkbox_selected.scaleX = 0f
                itemView.checkbox_selected.scaleY = 0f
                itemView.checkbox_selected.animate().apply {
                    setDuration(250L)
                    scaleX(1f)
                    scaleY(1f)
                    start()
                }
            } else if (animateOut) {
                albumHolder.interactionController!!.setAnimData(
                    item.id,
                    ItemInteractionController.SelectionState(false, true)
                )
                // The padding shrinks back to 0, and the checkbox keeps its current scale.
                animator = ValueAnimator.ofInt(padding, 0)
            } else {
                // With no animation, the padding jumps to its final value: full when selected, 0
                // when not.
                if (!selected) {
                    padding = 0
                }
                // Albums without a cover show the empty background inside the padding while
                // selected, and unselected rows drop it. Rows with a cover keep their background
                // as it is.
                if (cover == null) {
                    if (selected && itemView.album_cover.background == null) {
                        itemView.album_cover.setBackgroundResource(R.drawable.album_item_empty_bg)
                        itemView.album_cover.background.alpha = 255
                    } else if (!selected) {
                        itemView.album_cover.background = null
                    }
                }
                itemView.album_cover_layout.setPadding(padding, padding, padding, padding)
                itemView.checkbox_selected.scaleX = 1f
                itemView.checkbox_selected.scaleY = 1f
            }
            if (animator != null) {
                // The listener fades the background alpha only when one exists. A coverless album
                // therefore gets the empty background first, while a covered album animates only
                // its padding.
                if (cover == null && itemView.album_cover.background == null) {
                    itemView.album_cover.setBackgroundResource(R.drawable.album_item_empty_bg)
                }
                animator.addUpdateListener(AlbumCoverAnimatorListener(albumHolder, 0))
                animator.setDuration(200L)
                animator.start()
            }
        } else {
            // Outside multiple-choice mode, all selection visuals are reset because the holder may
            // have been selected before recycling.
            itemView.album_cover.background = null
            itemView.album_cover_layout.setPadding(0, 0, 0, 0)
            itemView.checkbox_selected.isChecked = false
            itemView.checkbox_selected.setVisibleOrGone(false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.albums_list_item, parent, false)
        // Rows take a fraction of the parent width. The start padding is doubled and the end
        // padding zeroed; onBindViewHolder gives the last row an end margin equal to that doubled
        // start padding.
        if (widthFraction > 0f) {
            v.layoutParams.width = (parent.width * widthFraction).toInt()
            v.setPadding(v.paddingStart * 2, v.paddingTop, 0, v.paddingBottom)
        }
        return AlbumViewHolder(v)
    }
}
