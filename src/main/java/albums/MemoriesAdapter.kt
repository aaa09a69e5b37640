/*
 * Binds paged album items into cards that show up to three cover thumbnails, a title, a photo
 * count and the year of the first cover. onCreateViewHolder sizes each card from itemSize and
 * aspectRatio and rounds the outer corners of the covers. onBindViewHolder then sets margins by
 * position, loads covers through PhotosHelper with a flat colour fallback and, when the
 * interaction controller is in multiple-choice mode, shows the selection checkbox and animates the
 * cover padding. The adapter and the controller share selection animation state through
 * getAnimData and setAnimData, so each change animates only once. itemSize and fixedWidth are read
 * when views are created, so they need to be set before the first view holder exists.
 */
package albums

import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getColor
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.telkomsigma.mobilecloudbisnis.R
import java.util.Calendar

class MemoriesAdapter : PagingDataAdapter<AlbumItem, RecyclerView.ViewHolder>(diffCallback) {

    companion object {
        /**
         * Shared by all adapter instances: items match by id, and a matching item is rebound only
         * when the two items are not equal.
         */
        val diffCallback = AlbumDiffCallback()

        /**
         * Read in pixels from the application resources the first time the companion is used, and
         * applied only to the outer corners of the cover trio.
         */
        val cornerRadius = appContext.resources.getDimensionPixelSize(R.dimen.albums_item_corner_radius).toFloat()
    }

    /**
     * Optional; when it is null, bind skips click binding and all selection UI, and leaves the
     * checkbox and cover padding as they were.
     */
    var interactionController: ItemInteractionController? = null

    /**
     * Base size in pixels: it sets the height of the cover frame and, with aspectRatio, the card
     * width and the size of the thumbnail requests.
     */
    var itemSize = 0
    /**
     * Example: an itemSize of 200 gives a card width of 310 (200 * 1.5513 = 310.26, truncated).
     */
    val aspectRatio = 1.5513F

    /**
     * When true, each card has a fixed width and only the last card gets an end margin. When
     * false, every card gets an end margin and only the last gets a bottom margin.
     */
    var fixedWidth = true

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Margins are recomputed on every bind because a recycled view keeps the margins of its
        // previous position. The margin size is the start padding that onCreateViewHolder doubled.
        val lp = holder.itemView.layoutParams as RecyclerView.LayoutParams
        if (fixedWidth) {
            lp.marginEnd = if (position == itemCount - 1) holder.itemView.paddingStart else 0
        } else {
            lp.marginEnd = holder.itemView.paddingStart
            lp.bottomMargin = if (position == itemCount - 1) holder.itemView.paddingStart else 0
        }
        holder.itemView.layoutParams = lp

        // This cast holds because onCreateViewHolder only ever creates MemoriesAlbumViewHolder.
        holder as MemoriesAlbumViewHolder
        // Null for a placeholder the paging library has not loaded yet, which shows three flat
        // covers and blank text.
        val item = getItem(position)
        val controller = interactionController
        val w = itemSize
        // Example: an itemSize of 200 gives w 200 and h 310, so cover one is requested at 200 by
        // 155 and covers two and three at 100 by 155.
        val h = (itemSize * aspectRatio).toInt()
        holder.interactionController = controller
        // The flat tertiary colour from the themed context is both the placeholder and the image
        // used wherever a cover is missing or its request cannot be built.
        val context = App.instance.themeContext
        val errorColor = getColor(
            R.color.bg_tertiary,
            context
        )
        val drawable = ColorDrawable(errorColor)

        holder.itemView.run {
            // Every view is reset here because a recycled view may still show another album.
            if (item == null) {
                Glide.with(this).load(drawable).into(
                    findViewById<ShapeableImageView>(R.id.album_cover1)
                )
                Glide.with(this).load(drawable).into(
                    findViewById<ShapeableImageView>(R.id.album_cover2)
                )
                Glide.with(this).load(drawable).into(
                    findViewById<ShapeableImageView>(R.id.album_cover3)
                )
                findViewById<AppCompatTextView>(R.id.album_title).text = ""
                findViewById<AppCompatTextView>(R.id.album_count_items).text = ""
                findViewById<AppCompatTextView>(R.id.album_date).text = ""
            } else {
                val photoItem1 = item.covers.getOrNull(0)
                // An album whose photoCount is zero shows no covers and no date, even if it has
                // cover items.
                if (photoItem1 == null || item.photoCount == 0) {
                    findViewById<AppCompatTextView>(R.id.album_date).text = ""
                    Glide.with(this).load(drawable).into(
                        findViewById<ShapeableImageView>(R.id.album_cover1)
                    )
                } else {
                    // Year of the first cover's createdAt, in the default time zone of the device.
                    findViewById<AppCompatTextView>(R.id.album_date).text =
                        Calendar.getInstance().apply { timeInMillis = photoItem1.createdAt }.get(
                            Calendar.YEAR
                        ).toString()

                    // When PhotosHelper returns no request, the flat colour is loaded instead, so
                    // the slot never keeps a recycled thumbnail.
                    val request = PhotosHelper.loadPhotoThumbnail(
                        this, photoItem1, 8
                    )
                    if (request != null) {
                        request.override(w, h / 2)
                        request.placeholder(drawable)
                        request.into(findViewById<ShapeableImageView>(R.id.album_cover1))
                    } else {
                        Glide.with(this).load(drawable).into(findViewById<ShapeableImageView>(R.id.album_cover1))
                    }
                }
                // Covers two and three follow the same rules at half width, each on its own, so an
                // album with one cover shows colour fills in the other two slots.
                val photoItem2 = item.covers.getOrNull(1)
                if (photoItem2 == null || item.photoCount == 0) {
                    Glide.with(this).load(drawable).into(
                        findViewById<ShapeableImageView>(R.id.album_cover2)
                    )
                } else {
                    val request = PhotosHelper.loadPhotoThumbnail(
                        this, photoItem2, 8
                    )
                    if (request != null) {
                        request.override(w / 2, h / 2)
                        request.placeholder(drawable)
                        request.into(findViewById<ShapeableImageView>(R.id.album_cover2))
                    } else {
                        Glide.with(this).load(drawable).into(findViewById<ShapeableImageView>(R.id.album_cover2))
                    }
                }
                val photoItem3 = item.covers.getOrNull(2)
                if (photoItem3 == null || item.photoCount == 0) {
                    Glide.with(this).load(drawable).into(
                        findViewById<ShapeableImageView>(R.id.album_cover3)
                    )
                } else {
                    val request = PhotosHelper.loadPhotoThumbnail(
                        this, photoItem3, 8
                    )
                    if (request != null) {
                        request.override(w / 2, h / 2)
                        request.placeholder(drawable)
                        request.into(findViewById<ShapeableImageView>(R.id.album_cover3))
                    } else {
                        Glide.with(this).load(drawable).into(findViewById<ShapeableImageView>(R.id.album_cover3))
                    }
                }

                // A null or empty description falls back to the localized untitled-album label.
                val title = item.description.takeIf { !it.isNullOrEmpty() } ?: getString(R.string.l_common_untitledAlbum, null)
                findViewById<AppCompatTextView>(R.id.album_title).text = title
                findViewById<AppCompatTextView>(R.id.album_count_items).text = item.photoCount.toString()

                if (controller != null) {
                    // Click handling goes on the clickable overlay, along with the position, the
                    // item and its id.
                    controller.bindItem(
                        findViewById<View>(R.id.layout_clickable),
                        position, item, item.id
                    )
                    if (controller.isMultipleChoice()) {
                        val isSelected = controller.isSelected(item.id)
                        val needShowSelect: Boolean
                        val needShowDeselect: Boolean
                        // A selected item animates in only if the controller holds anim data whose
                        // selected flag is false. An unselected item animates out only if anim
                        // data exists with highlighted false. Without anim data the final state is
                        // applied with no animation.
                        if (isSelected) {
                            val animData = controller.getAnimData(item.id)
                            needShowDeselect = false
                            needShowSelect = animData != null && !animData.selected
                        } else {
                            val animData = controller.getAnimData(item.id)
                            needShowSelect = false
                            needShowDeselect = animData != null && !animData.highlighted
                        }

                        findViewById<AppCompatCheckBox>(R.id.checkbox_selected).setVisibleOrGone(true)
                        findViewById<AppCompatCheckBox>(R.id.checkbox_selected).isChecked = isSelected
                        // Yields a padding animator for a transition, or null once the final
                        // padding and full checkbox scale have been set directly.
                        val va = if (needShowSelect) {
                            // Recording the new flag means the next bind of this id finds no
                            // pending transition and does not animate again.
                            controller.setAnimData(
                                item.id, ItemInteractionController.SelectionState(selected = true, highlighted = false)
                            )
                            // The checkbox grows from scale zero to full size over 250 ms.
                            findViewById<AppCompatCheckBox>(R.id.checkbox_selected).scaleX = 0F
                            findViewById<AppCompatCheckBox>(R.id.checkbox_selected).scaleY = 0F
                            findViewById<AppCompatCheckBox>(R.id.checkbox_selected).animate().apply {
                                duration = 250
                                scaleX(1F)
                                scaleY(1F)
                            }.start()
                            // The padding grows from 0 to selectedPadding, which insets the
                            // covers.
                            ValueAnimator.ofInt(0, MemoriesAlbumViewHolder.selectedPadding)
                        } else if (needShowDeselect) {
                            controller.setAnimData(
                                item.id, ItemInteractionController.SelectionState(selected = false, highlighted = true)
                            )
                            // Deselecting only shrinks the padding; the checkbox scale is left as
                            // it is.
                            ValueAnimator.ofInt(MemoriesAlbumViewHolder.selectedPadding, 0)
                        } else {
                            val padding = if (isSelected) MemoriesAlbumViewHolder.selectedPadding else 0
                            findViewById<ConstraintLayout>(R.id.album_cover_layout).setPadding(
                                padding, padding, padding, padding
                            )
                            findViewById<AppCompatCheckBox>(R.id.checkbox_selected).scaleX = 1F
                            findViewById<AppCompatCheckBox>(R.id.checkbox_selected).scaleY = 1F
                            null
                        }
                        // Animates the cover padding between the selected and unselected states
                        va?.addUpdateListener {
                            val padding = it.animatedValue as Int
                            // The cover layout is looked up through holder.itemView on every frame
                            // of the animation.
                            holder.itemView.findViewById<ConstraintLayout>(R.id.album_cover_layout).setPadding(
                                padding, padding, padding, padding
                            )
                        }
                        // The padding animation lasts 200 ms, shorter than the 250 ms checkbox
                        // scale-in.
                        va?.duration = 200
                        va?.start()
                    } else {
                        // Outside multiple-choice mode, the padding, checkbox state and checkbox
                        // visibility are all reset.
                        findViewById<ConstraintLayout>(R.id.album_cover_layout).setPadding(0, 0, 0, 0)
                        findViewById<AppCompatCheckBox>(R.id.checkbox_selected).isChecked = false
                        findViewById<AppCompatCheckBox>(R.id.checkbox_selected).setVisibleOrGone(false)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LayoutInflater.from(parent.context).inflate(
            R.layout.memories_album_item, parent, false
        ).apply {
            if (fixedWidth) {
                // Without fixedWidth, the width from the layout file is kept.
                layoutParams.width = (itemSize * aspectRatio).toInt()
            }
            // Doubles the start padding and removes the end padding. Example: a start padding of 8
            // px becomes 16 px, and bind then uses 16 px as the margin size.
            setPadding(paddingStart * 2, paddingTop, 0, paddingBottom)
            findViewById<FrameLayout>(R.id.album_layout).layoutParams.height = itemSize

            // Only the outer corners are rounded: the left corners on cover one, the top right on
            // cover two and the bottom right on cover three.
            findViewById<ShapeableImageView>(R.id.album_cover1).run {
                shapeAppearanceModel = shapeAppearanceModel.toBuilder().apply {
                    setBottomLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                    setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                }.build()
            }
            findViewById<ShapeableImageView>(R.id.album_cover2).run {
                shapeAppearanceModel = shapeAppearanceModel.toBuilder().apply {
                    setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
                }.build()
            }
            findViewById<ShapeableImageView>(R.id.album_cover3).run {
                shapeAppearanceModel = shapeAppearanceModel.toBuilder().apply {
                    setBottomRightCorner(CornerFamily.ROUNDED, cornerRadius)
                }.build()
            }
        }.let { MemoriesAlbumViewHolder(it) }
    }

    class AlbumDiffCallback : DiffUtil.ItemCallback<AlbumItem>() {
        override fun areItemsTheSame(oldItem: AlbumItem, newItem: AlbumItem): Boolean = oldItem.id == newItem.id
        /**
         * Relies on the equals of AlbumItem; any difference it reports makes the item rebind.
         */
        override fun areContentsTheSame(oldItem: AlbumItem, newItem: AlbumItem): Boolean = oldItem == newItem
    }
}
