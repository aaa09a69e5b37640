/*
 * Applies each ValueAnimator frame to a target chosen by kind: 0 pads a PhotoGridAdapter item
 * cover, 1 stretches a CreateAlbumFragment underline horizontally, and any other value pads a
 * PhotoVH cover.
 */
package app.photos.ui

import android.animation.ValueAnimator
import android.widget.FrameLayout
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.telkomsigma.mobilecloudbisnis.R

/**
 * target must match kind, or the cast in onAnimationUpdate throws ClassCastException.
 */
class AnimationUpdateListener(val target: Any, val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val self = target as PhotoGridAdapter.ItemViewHolder
                // The animator must be built with ofInt for this branch, because Float values
                // would fail this cast.
                val v = animation.animatedValue as Int
                self.itemView.findViewById<FrameLayout>(R.id.item_cover_layout).setPadding(v, v, v, v)
            }
            1 -> {
                val self = target as CreateAlbumFragment
                val view = self.view?.findViewById<android.view.View>(R.id.animated_bottom_line)
                // view is null once the fragment's view is gone, so frames arriving after that are
                // skipped.
                if (view != null) {
                    view.scaleX = animation.animatedValue as Float
                }
            }
            else -> {
                val self = target as PhotoVH
                val v = animation.animatedValue as Int
                self.itemView.findViewById<FrameLayout>(R.id.item_cover_layout).setPadding(v, v, v, v)
            }
        }
    }
}
