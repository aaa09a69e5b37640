/*
 * Binds one timeline grid cell: thumbnail, video badge, upload-status indicators and, in
 * multiple-choice mode, the checkbox and the cover's selection inset. Click and long-click
 * listeners are attached once per holder, while bind runs on every binding and must set each view
 * it touches because holders are recycled. Selection animations are coordinated through the
 * controller's per-item anim data, which bind both reads and writes. A null item resets the cell
 * to a placeholder state.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.photos.ui.AnimationUpdateListener
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getDrawable
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsigma.mobilecloudbisnis.R
import cleaner.OnClickDispatcher
import app.timeline.PhotoLongClickListener

class PhotoVH(
    view: View,
    onItemClick: (Int) -> Unit,
    onItemLongClick: (Int) -> Boolean,
) : RecyclerView.ViewHolder(view) {

    init {
        view.setOnClickListener(OnClickDispatcher(this, 6, onItemClick))

        view.setOnLongClickListener(PhotoLongClickListener(this, onItemLongClick))
    }

    /**
     * A coverSize of 0 or less leaves the thumbnail size to the image loader; uploadingCount only
     * chooses between the two offline indicators.
     */
    fun bind(
        item: PhotoItem?,
        interactionController: ItemInteractionController?,
        coverSize: Int,
        uploadingCount: Int,
    ) {
        if (item != null) {
            val defaultIcon =
                if (item.mediaType == PhotoItem.MediaType.VIDEO) R.drawable.icon_grid_video else R.drawable.icon_grid_image
            val requestBuilder =
                PhotosHelper.loadPhotoThumbnail(
                    itemView.findViewById<AppCompatImageView>(R.id.cover),
                    item,
                    12
                )
            // When no thumbnail request is returned, the cover falls back to the media-type icon
            // directly.
            if (requestBuilder != null) {
                if (coverSize > 0) requestBuilder.override(coverSize)
                requestBuilder
                    .centerCrop()
                    .placeholder(getDrawable(defaultIcon))
                    .error(getDrawable(defaultIcon))
                    .into(itemView.findViewById<AppCompatImageView>(R.id.cover))
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.cover).setImageResource(defaultIcon)
            }

            itemView.findViewById<AppCompatImageView>(R.id.thumb_video).setVisibleOrGone(item.mediaType == PhotoItem.MediaType.VIDEO)

            when (item.uploadStatus) {
                PhotoItem.UploadStatus.UPLOADING -> {
                    // Views are toggled only while the progress bar is hidden, so repeated binds
                    // of an uploading item leave the indicators as they are.
                    if (!itemView.findViewById<ProgressBar>(R.id.photo_status_uploading).isVisible()) {
                        itemView.findViewById<ProgressBar>(R.id.photo_status_uploading).setVisibleOrGone(true)
                        itemView.findViewById<View>(R.id.photo_status_uploading_bg).setVisibleOrGone(true)
                        itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt).setVisibleOrGone(false)
                        itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic).setVisibleOrGone(false)
                    }
                }

                PhotoItem.UploadStatus.DONE -> {
                    itemView.findViewById<View>(R.id.photo_status_uploading_bg).setVisibleOrGone(false)
                    itemView.findViewById<ProgressBar>(R.id.photo_status_uploading).setVisibleOrGone(false)
                    itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt).setVisibleOrGone(false)
                    itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic).setVisibleOrGone(false)
                }

                else -> {
                    // Any other status shows exactly one offline indicator: the text when
                    // uploadingCount is below 4, the icon from 4 up; for example, 3 shows the text
                    // and 4 shows the icon.
                    itemView.findViewById<View>(R.id.photo_status_uploading_bg).setVisibleOrGone(false)
                    itemView.findViewById<ProgressBar>(R.id.photo_status_uploading).setVisibleOrGone(false)
                    itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt).setVisibleOrGone(uploadingCount < 4)
                    itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic).setVisibleOrGone(uploadingCount > 3)
                }
            }

            // Without a controller, the selection views are not touched at all.
            if (interactionController == null) return

            if (interactionController.isMultipleChoice()) {
                val selected = interactionController.isSelected(item.id)
                val data = interactionController.getAnimData(item.id)
                // toSelect is true only for a selected item whose anim data exists with selected
                // false, and toDeSelect only for an unselected item whose anim data exists with
                // highlighted false. Without anim data, neither animates and the padding is set
                // directly.
                val toSelect =
                    if (selected) { data != null && !data.selected } else false
                val toDeSelect =
                    if (!selected) { data != null && !data.highlighted } else false
                itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).setVisibleOrGone(true)
                itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).isChecked = selected
                itemView.findViewById<View>(R.id.item_gradient_top).setVisibleOrGone(!selected)
                val animator =
                    if (toSelect) {
                        // The stored state is what later binds read back through getAnimData to
                        // decide whether to animate this item again.
                        interactionController.setAnimData(
                            item.id,
                            ItemInteractionController.SelectionState(true, false)
                        )
                        // The animated value runs from 0 to selectedPadding over 100 ms, and the
                        // update listener receives each value.
                        ValueAnimator.ofInt(0, selectedPadding)
                    } else if (toDeSelect) {
                        interactionController.setAnimData(
                            item.id,
                            ItemInteractionController.SelectionState(false, true)
                        )
                        ValueAnimator.ofInt(selectedPadding, 0)
                    } else {
                        // In the static case, a selected item keeps the full selectedPadding on
                        // all four sides and other items get none.
                        val margin = if (selected) selectedPadding else 0
                        itemView.findViewById<FrameLayout>(R.id.item_cover_layout).setPadding(margin, margin, margin, margin)

                        null
                    }
                if (animator != null) {
                    animator.addUpdateListener(AnimationUpdateListener(this, 2))
                    animator.setDuration(100)
                    animator.start()
                }
            } else {
                // Single-choice mode clears the padding, gradient and checkbox, so a recycled cell
                // carries no selection look.
                itemView.findViewById<FrameLayout>(R.id.item_cover_layout).setPadding(0, 0, 0, 0)
                itemView.findViewById<View>(R.id.item_gradient_top).setVisibleOrGone(false)
                itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).isChecked = false
                itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).setVisibleOrGone(false)
            }
        } else {
            // For a null item, every indicator is reset and a generic image icon is shown; the
            // checkbox and gradient still appear in multiple-choice mode, unchecked and at scale
            // 1.
            itemView.findViewById<AppCompatImageView>(R.id.cover).setImageResource(R.drawable.icon_grid_image)
            itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt).setVisibleOrGone(false)
            itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic).setVisibleOrGone(false)
            itemView.findViewById<AppCompatImageView>(R.id.thumb_video).setVisibleOrGone(false)
            itemView.findViewById<ProgressBar>(R.id.photo_status_uploading).setVisibleOrGone(false)
            itemView.findViewById<View>(R.id.photo_status_uploading_bg).setVisibleOrGone(false)
            itemView.findViewById<View>(R.id.item_gradient_top).setVisibleOrGone(interactionController?.isMultipleChoice() == true)
            itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).setVisibleOrGone(interactionController?.isMultipleChoice() == true)
            itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).isChecked = false
            itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).scaleX = 1f
            itemView.findViewById<AppCompatCheckBox>(R.id.checkbox_selected).scaleY = 1f
            itemView.findViewById<FrameLayout>(R.id.item_cover_layout).setPadding(0, 0, 0, 0)
        }
    }

    companion object {
        /**
         * Read from resources once, on first use, and shared by all holders.
         */
        val selectedPadding by lazy {
            appContext.resources.getDimensionPixelSize(R.dimen.timeline_item_selected_margin)
        }
    }
}
