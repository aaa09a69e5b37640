/*
 * Binds flashback photo items into item_flashback rows of a RecyclerView list diffed by
 * FlashbackDiffCallback. Photo rows show a spinner and start a high-priority Glide thumbnail load,
 * whose listener hides the spinner or shows failure. Video rows only reveal the player view. A
 * null item or a request that can't be built shows the failure view, and a null item also logs its
 * position.
 */
package app.photos.flashbacks

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.photos.flashbacks.FlashbackViewHolder.Companion.showLoadFailed
import com.bumptech.glide.Priority
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsigma.mobilecloudbisnis.R
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase
import kotlinx.android.synthetic.main.item_flashback.view.*

class FlashbacksAdapter :
    ListAdapter<PhotoItem, RecyclerView.ViewHolder>(FlashbackDiffCallback) {

    // The count comes from currentList, the same list that binding reads.
    override fun getItemCount() = currentList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates FlashbackViewHolder.
        holder as FlashbackViewHolder

        val photoItem: PhotoItem? = currentList[position]
        val view = holder.view

        if (photoItem != null) {
            view.failed_to_load.setVisibleOrGone(false)
            view.loading.setVisibleOrGone(photoItem.mediaType == PhotoItem.MediaType.PHOTO)
            view.player_view.setVisibleOrGone(photoItem.mediaType == PhotoItem.MediaType.VIDEO)

            view.photo_img.setVisibleOrGone(photoItem.mediaType == PhotoItem.MediaType.PHOTO)
            if (photoItem.mediaType == PhotoItem.MediaType.PHOTO) {
                view.photo_img.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)
                view.photo_img.setScaleEnabled(false)
                view.photo_img.setDoubleTapEnabled(false)
                // Clears any listener left on this recycled view by an earlier binding.
                view.photo_img.setOnDrawableChangedListener(null)

                // A null result from the helper means there is no request to run; the run branch
                // below then shows failure.
                PhotosHelper.loadPhotoThumbnail(
                    view.photo_img,
                    photoItem,
                    8
                )?.apply {
                    priority(Priority.HIGH)
                    // The listener hides the spinner on success and shows failure on error; both
                    // paths return false so Glide still handles the image.
                    listener(PreviewLoadListener(holder))
                    into(view.photo_img)
                } ?: run {
                    view.loading.setVisibleOrGone(false)
                    view.failed_to_load.setVisibleOrGone(true)
                    holder.showLoadFailed()
                }
            }
        } else {
            view.loading.setVisibleOrGone(false)
            view.player_view.setVisibleOrGone(false)
            view.photo_img.setVisibleOrGone(false)
            view.failed_to_load.setVisibleOrGone(true)
            holder.showLoadFailed()
            logError("FlashbacksVH", "photoItem is null, position $position", null)
        }

        // Tags the row with its adapter position, e.g. View3 for position 3; a recycled row is
        // retagged on each bind.
        view.tag = "View$position"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        FlashbackViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_flashback, parent, false)
        )
}
