/*
 * Keeps a ZoomableRecyclerView's isZoomAnimating flag true while an attached animator runs, and
 * clears it on both end and cancel, so a cancelled animation does not leave it set.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.evsatro.evsatro.ui.view.ZoomableRecyclerView

class ZoomAnimatorListener(
    val recyclerView: ZoomableRecyclerView
) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: Animator) {
        recyclerView.isZoomAnimating = true
    }

    override fun onAnimationEnd(animation: Animator) {
        recyclerView.isZoomAnimating = false
    }

    override fun onAnimationCancel(animation: Animator) {
        recyclerView.isZoomAnimating = false
    }
}
