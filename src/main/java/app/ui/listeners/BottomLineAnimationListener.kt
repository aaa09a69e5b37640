/*
 * Sets the horizontal scale of an animated bottom line on each animator tick, so the line grows or
 * shrinks with the animation. The kind code picks the screen: 0 is the feedback screen's line, and
 * any other value is the album content screen's line.
 */
package app.ui.listeners

import android.animation.ValueAnimator
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.more.about.FeedbackFragment
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.telkomsigma.mobilecloudbisnis.R

class BottomLineAnimationListener(
    private val fragment: BaseFragment,
    private val kind: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // The kind must match the fragment's real type or the cast throws. A missing fragment view
        // or line view turns the tick into a no-op.
        when (kind) {
            0 -> (fragment as FeedbackFragment).run {
                view?.findViewById<android.view.View>(R.id.feedback_animated_bottom_line)
                    ?.apply {
                        // The animator must emit Floats. For example, 0.5 draws the line at half
                        // width.
                        scaleX = animator.animatedValue as Float
                    }
            }
            else -> (fragment as AlbumContentFragment).run {
                view?.findViewById<android.view.View>(R.id.animated_bottom_line)
                    ?.apply {
                        scaleX = animator.animatedValue as Float
                    }
            }
        }
    }

}
