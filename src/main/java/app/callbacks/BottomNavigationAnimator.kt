/*
 * Applies each animated Float value as the view's vertical translation and tells the behavior
 * about the new offset.
 */
package app.callbacks

import android.animation.ValueAnimator
import android.view.View
import com.evsatro.evsatro.ui.BottomNavigationBehavior

class BottomNavigationAnimator(
    val view: View, 
    val behavior: BottomNavigationBehavior<*>
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val newOffset = (animation.animatedValue as Float)
        // Frames whose offset equals the current translation are skipped, so the behavior is not
        // notified twice.
        if (newOffset != view.translationY) {
            view.setTranslationY(newOffset)
            behavior.notifyOffsetChanged(newOffset)
        }
    }
}
