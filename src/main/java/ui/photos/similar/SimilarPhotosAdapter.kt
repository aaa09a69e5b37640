/*
 * Binds a grid of similar photos from items, one SimilarPhotoVH per entry. Entries with a negative
 * id become inert placeholders with no overlays or image. Real entries get a thumbnail, overlays
 * and the shared ItemInteractionController for clicks and selection. Nothing here calls notify
 * methods, so replacing items takes effect only after the caller notifies the adapter.
 */
package ui.photos.similar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.similar.SimilarPhotoVH
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.android.material.imageview.ShapeableImageView
import com.telkomsigma.mobilecloudbisnis.R

class SimilarPhotosAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by all bound holders; while null, real items get no click binding and no checkbox
     * sync.
     */
    var interactionController: ItemInteractionController? = null

    var items: List<PhotoItem> = emptyList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return SimilarPhotoVH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.timeline_similar_photo_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as SimilarPhotoVH) {
            val item = items[position]
            // Captured explicitly because inside with(holder) the bare name would resolve to the
            // holder's own property.
            val interactionController = this@SimilarPhotosAdapter.interactionController
            with(itemView) {
                updateLayoutParams<GridLayoutManager.LayoutParams> {
                    // Positions 0 and 1 get a 16 dp top margin, and every later position gets 0.
                    topMargin = if (position < 2) dpToPx(16) else 0
                }
                // Holders are recycled, so this branch must undo every real-item setting:
                // clickability, controller, overlays and the cover image.
                if (item == null || item.id < 0) {
                    findViewById<View>(R.id.layout_clickable).apply {
                        setClickable(false)
                        setFocusable(false)
                    }
                    holder.interactionController = null
                    findViewById<ShapeableImageView>(R.id.gradient_bg).setVisibleOrGone(false)
                    findViewById<AppCompatCheckBox>(R.id.checkbox_selected).setVisibleOrGone(false)
                    findViewById<AppCompatImageView>(R.id.highlight_frame).setVisibleOrGone(false)
                    findViewById<ShapeableImageView>(R.id.cover).setImageDrawable(null)
                    return
                }
                // Real items set each overlay explicitly because a recycled holder may have been a
                // placeholder; the highlight frame appears on position 0 only.
                holder.interactionController = interactionController
                findViewById<ShapeableImageView>(R.id.gradient_bg).setVisibleOrGone(true)
                findViewById<AppCompatCheckBox>(R.id.checkbox_selected).setVisibleOrGone(true)
                findViewById<AppCompatImageView>(R.id.highlight_frame).setVisibleOrGone(position == 0)
                // If the loader returns null, the cover keeps whatever drawable it showed before.
                PhotosHelper.loadPhotoThumbnail(findViewById<ShapeableImageView>(R.id.cover), item, 12)?.let {
                    it.into(findViewById<ShapeableImageView>(R.id.cover))
                }
                interactionController?.apply {
                    bindItem(findViewById<View>(R.id.layout_clickable), position, item, item.id)
                    // The checkbox is synced from the controller only in multiple-choice mode;
                    // otherwise it keeps its previous checked value.
                    if (isMultipleChoice()) findViewById<AppCompatCheckBox>(R.id.checkbox_selected).isChecked = isSelected(item.id)
                }
            }
        }
    }
}
