/*
 * Binds a list of local photos and videos into grid cells, loading each file's thumbnail with
 * Glide and showing a video badge for videos. When a controller is set and in multiple-choice
 * mode, each cell shows a checkbox and its cover padding reflects selection. A selection change
 * since the last bind, tracked through the controller's per-path animation data, is animated
 * rather than snapped. The owner sets items, controller and thumbSize before binding, and
 * thumbSize is passed to Glide's override.
 */
package app.photos.ui

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.getDrawable
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikelocalfs.LocalItem
import com.telkomsigma.mobilecloudbisnis.R
import java.io.File

class PhotoGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemCount reports 0 while this is null, and onBindViewHolder asserts it non-null.
     */
    var items: List<LocalItem>? = null
    /**
     * When null, cells get only the image and badge, and bindItem and the selection visuals are
     * skipped.
     */
    var controller: ItemInteractionController? = null
    var thumbSize: Int = 0

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val self = holder as ItemViewHolder
        val items = items!!
        val item = items[position]
        val thumbSize = thumbSize
        val controller = controller
        val activity = App.instance.currentActivity
        val isVideo = item.type == LocalItem.FileType.VIDEO
        // The same placeholder drawable, resolved against the current activity, is used while
        // loading and on load failure.
        val placeholder = getDrawable(if (isVideo) R.drawable.icon_grid_video else R.drawable.icon_grid_image, activity)
        val view = self.itemView
        // The gradient is hidden first, and only the multiple-choice branch shows it again, for
        // unselected cells.
        view.findViewById<View>(R.id.item_gradient_top).setVisibleOrGone(false)
        view.findViewById<AppCompatImageView>(R.id.thumb_video).setVisibleOrGone(isVideo)
        val path = item.path
        Glide.with(view).load(File(path))
                .override(thumbSize)
                .placeholder(placeholder)
                .error(placeholder)
                .into(view.findViewById<AppCompatImageView>(R.id.cover))
        if (controller != null) {
            controller.bindItem(view, position, item, path)
            if (controller.isMultipleChoice()) {
                val selected = controller.isSelected(path)
                val anim = controller.getAnimData(path)
                // anim records the last animated state for this path, so a null entry never
                // animates. Example: a selected path whose anim data has selected=false sets
                // animSelect to true.
                var animHighlight = false
                var animSelect = false
                if (selected) {
                    animSelect = anim != null && !anim.selected
                } else {
                    animHighlight = anim != null && !anim.highlighted
                }
                val checkBox: AppCompatCheckBox = view.findViewById(R.id.checkbox_selected)
                checkBox.setVisibleOrGone(true)
                checkBox.setChecked(selected)
                view.findViewById<View>(R.id.item_gradient_top).setVisibleOrGone(!selected)
                val animator: ValueAnimator?
                if (animSelect) {
                    // The new state is stored before animating, so the next rebind of this path
                    // snaps instead of replaying the animation.
                    controller.setAnimData(path, ItemInteractionController.SelectionState(true, false))
                    // Padding grows from 0 to selectedPadding over 200 ms while the checkbox pops
                    // in from scale 0 over 250 ms.
                    animator = ValueAnimator.ofInt(0, PhotoVH.selectedPadding)
                    checkBox.setScaleX(0.0f)
                    checkBox.setScaleY(0.0f)
                    checkBox.animate()
                            .setDuration(250)
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .start()
                } else if (animHighlight) {
                    controller.setAnimData(path, ItemInteractionController.SelectionState(false, true))
                    // Reverse case: padding shrinks from selectedPadding back to 0 while the
                    // checkbox keeps its current scale.
                    animator = ValueAnimator.ofInt(PhotoVH.selectedPadding, 0)
                } else {
                    // With no state change, the final padding and full checkbox scale are set
                    // directly, clearing any leftover state on a recycled holder.
                    val padding = if (selected) PhotoVH.selectedPadding else 0
                    view.findViewById<FrameLayout>(R.id.item_cover_layout).setPadding(padding, padding, padding, padding)
                    checkBox.setScaleX(1.0f)
                    checkBox.setScaleY(1.0f)
                    animator = null
                }
                if (animator != null) {
                    // Kind 0 makes the listener cast self to ItemViewHolder and set
                    // item_cover_layout padding on each frame.
                    animator.addUpdateListener(AnimationUpdateListener(self, 0))
                    animator.setDuration(200).start()
                }
            } else {
                // Outside multiple-choice mode, every selection visual is reset, because holders
                // may be recycled from cells bound in that mode.
                view.findViewById<FrameLayout>(R.id.item_cover_layout).setPadding(0, 0, 0, 0)
                view.findViewById<View>(R.id.item_gradient_top).setVisibleOrGone(false)
                val checkBox = view.findViewById<AppCompatCheckBox>(R.id.checkbox_selected)
                checkBox.setChecked(false)
                checkBox.setVisibleOrGone(false)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view is inflated without attaching, since RecyclerView adds it to the parent itself.
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.files_local_media_item, parent, false))
    }

    /**
     * This holder keeps no view references, so each bind looks views up with findViewById.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
