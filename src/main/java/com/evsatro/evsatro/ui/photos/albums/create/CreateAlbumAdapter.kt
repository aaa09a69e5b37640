/*
 * Binds a grid of PhotoItem thumbnails for the album-creation screen, inflating delete_photo_item
 * cells and passing a tapped cell's item to onItemClick. The owner fills items directly and must
 * make the matching notify calls itself. The owner also sets spanCount, which decides how an item
 * that is neither uploading nor done shows its offline state. Each bind sets the cover, video
 * badge and status views explicitly, because recycled holders would otherwise keep the previous
 * item's state.
 */
package com.evsatro.evsatro.ui.photos.albums.create

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.android.material.imageview.ShapeableImageView
import com.telkomsigma.mobilecloudbisnis.R
import java.util.ArrayList

/**
 * onItemClick receives the item bound to the tapped cell; the default does nothing.
 */
class CreateAlbumAdapter(val onItemClick: (PhotoItem) -> Unit = {}) : RecyclerView.Adapter<CreateAlbumAdapter.PhotoViewHolder>() {

    // Column count of the grid, written by the owner before a rebind, and 0 until then; only the
    // fallback status branch reads it.
    var spanCount: Int = 0
    // The owner changes this list directly and is responsible for the matching notify call.
    val items = ArrayList<PhotoItem>()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val item = items[position]
            // Read once per bind, so all status views of one cell use the same column count.
            val span = spanCount
            with(holder) {
                if (item == null) {
                    Glide.with(itemView)
                        .load(null as String?)
                        .into(itemView.findViewById<ShapeableImageView>(R.id.cover))

                    itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic)
                        .setVisibleOrGone(false)
                    itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt)
                        .setVisibleOrGone(false)
                    itemView.findViewById<AppCompatImageView>(R.id.thumb_video).setVisibleOrGone(false)
                } else {
                    // When PhotosHelper returns no request, Glide gets a null model, which clears
                    // the cover instead of leaving a recycled thumbnail in it. The placeholder and
                    // error drawables are cleared so only the thumbnail itself appears.
                    PhotosHelper.loadPhotoThumbnail(
                        itemView.findViewById<ShapeableImageView>(R.id.cover),
                        item
                    )
                        ?.placeholder(null)
                        ?.error(null as Drawable?)
                        ?.into(itemView.findViewById<ShapeableImageView>(R.id.cover)) ?: Glide.with(itemView)
                        .load(null as String?)
                        .into(itemView.findViewById<ShapeableImageView>(R.id.cover))

                    itemView.findViewById<AppCompatImageView>(R.id.thumb_video)
                        .setVisibleOrGone(item.mediaType == PhotoItem.MediaType.VIDEO)

                    // Every branch sets the visibility of all four status views, so a recycled
                    // cell never shows its previous item's status.
                    when (item.uploadStatus) {
                        PhotoItem.UploadStatus.UPLOADING -> {
                            itemView.findViewById<CircularProgressBar>(R.id.photo_status_uploading)
                                .setVisibleOrGone(true)
                            itemView.findViewById<View>(R.id.photo_status_uploading_bg)
                                .setVisibleOrGone(true)
                            // Indeterminate, because no upload progress value is bound here.
                            itemView.findViewById<CircularProgressBar>(R.id.photo_status_uploading).isIndeterminate =
                                true
                            itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic)
                                .setVisibleOrGone(false)
                            itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt)
                                .setVisibleOrGone(false)
                        }
                        PhotoItem.UploadStatus.DONE -> {
                            itemView.findViewById<View>(R.id.photo_status_uploading_bg)
                                .setVisibleOrGone(false)
                            itemView.findViewById<CircularProgressBar>(R.id.photo_status_uploading)
                                .setVisibleOrGone(false)
                            itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic)
                                .setVisibleOrGone(false)
                            itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt)
                                .setVisibleOrGone(false)
                        }
                        else -> {
                            // Any other status is shown as offline: the compact icon on dense
                            // grids and the text label on wider cells. With span 5 the icon shows
                            // and the text is hidden; with span 3 only the text shows. The two
                            // tests split the integers at 4, so exactly one of the two is visible.
                            itemView.findViewById<View>(R.id.photo_status_uploading_bg)
                                .setVisibleOrGone(false)
                            itemView.findViewById<CircularProgressBar>(R.id.photo_status_uploading)
                                .setVisibleOrGone(false)
                            itemView.findViewById<AppCompatImageView>(R.id.photo_status_offline_ic)
                                .setVisibleOrGone(span > 3)
                            itemView.findViewById<AppCompatTextView>(R.id.photo_status_offline_txt)
                                .setVisibleOrGone(span < 4)
                        }
                    }

                    // The listener is reassigned on each bind, so a tap reports the item currently
                    // bound to the holder.
                    itemView.setOnClickListener {
                        onItemClick(item)
                    }
                }
            }
    }

    // Every cell uses the same layout, and viewType is ignored.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        return PhotoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.delete_photo_item, parent, false)
        )
    }

    // Holds no view references, so each bind looks up child views with findViewById.
    class PhotoViewHolder(view: View)
        : RecyclerView.ViewHolder(view)

}
