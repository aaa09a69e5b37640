/*
 * Shows paged albums as selectable rows. Pages arrive through the PagingDataAdapter base, and
 * DIFF_CALLBACK decides which rows are kept, moved or rebound. Each bind does one of two things.
 * For a placeholder it resets the row. For a loaded album it loads the first cover with rounded
 * corners, fills in the title and photo count, and routes clicks to onItemClick through
 * MenuClickListener.
 */
package albums.select

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evsatro.evsatro.tool.getQuantityText
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import ui.click.MenuClickListener

class AlbumsAdapter(
    val onItemClick: (AlbumItem) -> Unit
) : PagingDataAdapter<AlbumItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Rows count as the same album when their ids match. They are redrawn only when equals
         * reports a change.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<AlbumItem>() {
            override fun areItemsTheSame(oldItem: AlbumItem, newItem: AlbumItem): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: AlbumItem, newItem: AlbumItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.albums_select_item, parent, false)
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates AlbumViewHolder.
        val holder = holder as AlbumViewHolder
        val item = getItem(position)
        val itemView = holder.itemView

        // getItem yields null for a placeholder that has not loaded yet. A recycled row may still
        // show another album's cover, text and click handler, so each of these is reset.
        if (item == null) {
            // Loading null clears any pending request and the image already shown in this view.
            Glide.with(itemView).load(null as Any?)
                .into(itemView.findViewById<AppCompatImageView>(R.id.album_cover))
            itemView.findViewById<AppCompatTextView>(R.id.album_title).text = ""
            itemView.findViewById<AppCompatTextView>(R.id.album_count_items).text = ""
            itemView.setOnClickListener(null)
        } else {
            // Only the first cover is used, and an empty covers list gives a null photo.
            val photo: PhotoItem? = if (!item.covers.isEmpty()) item.covers[0] else null
            val coverView = itemView.findViewById<AppCompatImageView>(R.id.album_cover)
            val request = PhotosHelper.loadPhoto(coverView, photo, 12)
            // When loadPhoto returns no request, the cover is cleared the same way as for a
            // placeholder, so an old image does not stay visible.
            if (request != null) {
                // Crop comes before rounding, so the corners are cut on the final cropped bounds.
                request.transform(CenterCrop(), RoundedCorners(AlbumViewHolder.cornerRadius))
                request.into(itemView.findViewById<AppCompatImageView>(R.id.album_cover))
            } else {
                Glide.with(itemView).load(null as Any?)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.album_cover))
            }

            itemView.findViewById<AppCompatTextView>(R.id.album_title).apply {
                val description = item.description
                // A null or empty description falls back to the localized untitled-album label.
                text = if (description.isNullOrEmpty()) getString(R.string.l_common_untitledAlbum, null)
                else item.description
            }

            itemView.findViewById<AppCompatTextView>(R.id.album_count_items).apply {
                // The plural form is picked from photoCount, so a count of 1 and a count of 5 can
                // get different wording.
                text = getQuantityText(R.plurals.a_common_photosCount, item.photoCount)
            }

            // The listener is rebuilt on every bind so that it carries this row's current item.
            itemView.setOnClickListener(MenuClickListener(onItemClick, 4, item))
        }
    }

}
