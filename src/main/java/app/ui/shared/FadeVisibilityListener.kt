/*
 * Syncs a view's visibility with a fade animation run on it, using the target alpha to tell fading
 * in from fading out.
 */
package app.ui.shared

import android.view.View
import androidx.core.view.ViewPropertyAnimatorListener
import com.evsatro.evsatro.ui.utils.setVisibleOrGone

class FadeVisibilityListener(
    private val view: View,
    private val targetAlpha: Float
): ViewPropertyAnimatorListener {
    override fun onAnimationStart(view: View) {
        this.view.setVisibleOrGone(true)
    }

    override fun onAnimationEnd(view: View) {
        // Only a fade-out hides the view; any non-zero target leaves it shown.
        if (targetAlpha == 0F) {
            this.view.setVisibleOrGone(false)
        }
    }

    override fun onAnimationCancel(view: View) {
        if (targetAlpha > 0F) {
            this.view.setVisibleOrGone(true)
        }
    }
}
