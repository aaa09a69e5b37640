/*
 * Applies each animator tick to one target, chosen by the kind code. The target must have the type
 * that kind expects, or the cast throws. Each branch reads the value in the form its animator was
 * built with: a single Float, a single Int, or three named Floats.
 */
package app.ui.listeners

import android.animation.ValueAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import com.evsatro.evsatro.ui.more.about.FeedbackFragment
import com.evsatro.evsatro.ui.view.ZoomableRecyclerView
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.telkomsigma.mobilecloudbisnis.R
import albums.MemoriesAlbumViewHolder
import views.AlphaAnimatedView
import widget.ScaleAnimatedView

class MultiAnimationListener(
    private val target: Any,
    private val kind: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            0 -> (target as FeedbackFragment).run {
                view?.findViewById<android.view.View>(R.id.email_animated_bottom_line)
                    ?.apply {
                        scaleX = animator.animatedValue as Float
                    }
            }
            // This branch needs an Int animator. The same value pads all four sides, so 8 gives 8
            // px all round the cover.
            1 -> (target as MemoriesAlbumViewHolder).apply {
                itemView.findViewById<ConstraintLayout>(R.id.album_cover_layout)
                    .setPadding(
                        animator.animatedValue as Int,
                        animator.animatedValue as Int,
                        animator.animatedValue as Int,
                        animator.animatedValue as Int
                    )
            }
            // The animator must carry value holders named exactly scale, tranX and tranY, or the
            // Float casts fail. invalidate then redraws with the new zoom and pan.
            2 -> (target as ZoomableRecyclerView).apply {
                zoomScale = animator.getAnimatedValue("scale") as Float
                panX = animator.getAnimatedValue("tranX") as Float
                panY = animator.getAnimatedValue("tranY") as Float
                invalidate()
            }
            // Assigns the animated Float to the time bar and invalidates so it redraws.
            3 -> {
                (target as DefaultTimeBar).apply {
                    U = animator.animatedValue as Float
                    invalidate(b)
                }
            }
            // Writes one value to both axes, which keeps the view's proportions while it scales.
            4 -> with(target as ScaleAnimatedView) {
                animator.animatedValue.let {
                    val scale = it as Float
                    view.apply {
                        scaleX = scale
                        scaleY = scale
                    }
                }
            }
            else -> (target as AlphaAnimatedView).apply {
                animator.animatedValue.let {
                    view.alpha = it as Float
                }
            }
        }
    }
}
