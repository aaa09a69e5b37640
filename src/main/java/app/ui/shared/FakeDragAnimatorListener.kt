package app.ui.shared

import android.animation.Animator
import androidx.viewpager2.widget.ViewPager2

internal class FakeDragAnimatorListener(
    private val pager: ViewPager2
): Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        // Ends the fake drag started in onAnimationStart; the pager settles on the nearest page.
        if (!pager.isFakeDragging) {
            return  // early return if fakeDragging false
        }
        pager.endFakeDrag()
    }

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {
        // cannot fake drag when a real drag is in progress
        pager.beginFakeDrag()
    }
}
