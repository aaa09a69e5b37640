/*
 * Binds paged photo items to full-screen pages inflated from item_full_screen_photo. A photo is
 * loaded by Glide into a zoomable image view with a spinner until it arrives or fails. For a
 * video, this class only switches visibility, showing player_view and hiding the image and
 * spinner. Items are diffed first by id and then by equality, so a refreshed item with an
 * unchanged id keeps its page and is only rebound.
 */
package preview

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.files.media.PhotoViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase
import kotlinx.android.synthetic.main.item_full_screen_photo.view.*

/**
 * Pages of the full-screen photo preview, one photo or video per page. A tap on a photo calls
 * onTap; videos get their player from the fragment. Each page is tagged "View<position>" so the
 * fragment can find it.
 */
class PreviewPagerAdapter(
    private val onTap: () -> Unit,
    private val onClose: () -> Unit,
    private val onZoomChanged: (Int, Int, Float) -> Unit,
) : PagingDataAdapter<PhotoItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * The callback is shared by every adapter instance; it holds no state.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<PhotoItem>() {
            // The same id means the same photo, so a changed item is updated in place rather than
            // removed and inserted again.
            override fun areItemsTheSame(oldItem: PhotoItem, newItem: PhotoItem) = oldItem.id == newItem.id
            // PhotoItem's equals decides whether a page with the same id is bound again.
            override fun areContentsTheSame(oldItem: PhotoItem, newItem: PhotoItem) = oldItem == newItem
        }
    }

    // Every page uses one layout and one holder type, whatever viewType is.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PhotoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_full_screen_photo, parent, false)
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only PhotoViewHolder.
        val vh = holder as PhotoViewHolder
        val view = vh.rootView
        // getItem returns null for a placeholder that paging has not loaded yet, and it also tells
        // paging that this position is being accessed.
        val item = getItem(position)
        // A null placeholder counts as a photo here. isVideo is false, so the image view and
        // spinner are shown, and no load starts until the real item arrives and the page is bound
        // again.
        val isVideo = item?.mediaType == PhotoItem.MediaType.VIDEO
        // Holders are reused across positions, so each visibility is reset here. Without this, an
        // error view shown for an earlier photo would stay on the new one.
        view.failed_to_load.setVisibleOrGone(false)
        view.player_view.setVisibleOrGone(isVideo)
        view.photo_img.setVisibleOrGone(!isVideo)
        // The spinner stays until one of the Glide callbacks below hides it.
        view.loading.setVisibleOrGone(!isVideo)
        if (item != null && !isVideo) {
            view.photo_img.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)
            view.photo_img.setSingleTapListener { onTap() }
            view.photo_img.setScaleEnabled(true)
            view.photo_img.setDoubleTapEnabled(true)
            // The local file is shown when the photo has one, else the backend preview.
            Glide.with(view)
                .load(item.localUri ?: item.previewUrl ?: item.thumbMiddleUrl)
                .priority(Priority.HIGH)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable, model: Any, target: Target<Drawable>?,
                        dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        view.loading.setVisibleOrGone(false)
                        // Returning false lets Glide go on to set the drawable into photo_img.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                    ): Boolean {
                        view.loading.setVisibleOrGone(false)
                        view.failed_to_load.setVisibleOrGone(true)
                        // Returning false lets Glide carry on with its own failure handling after
                        // the error view is shown.
                        return false
                    }
                })
                .into(view.photo_img)
        }
        // The tag is set for every item, placeholders included, and rewritten whenever a recycled
        // holder is bound again.
        view.tag = "View$position"
    }
}
