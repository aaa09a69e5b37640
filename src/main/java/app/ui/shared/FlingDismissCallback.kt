package app.ui.shared

import android.view.View
import androidx.customview.widget.ViewDragHelper
import com.evsatro.evsatro.ui.utils.FlingLayout
import kotlin.math.abs
import kotlin.math.min

/**
 * Drags FlingLayout's child up and down. A release beyond a quarter of the height, or faster than
 * MAX_VELOCITY, flings the child out and calls the dismiss listener once it has settled; any other
 * release settles it back where it was laid out.
 */
class FlingDismissCallback(private val layout: FlingLayout) : ViewDragHelper.Callback() {
    override fun tryCaptureView(child: View, pointerId: Int): Boolean = layout.dragEnabled

    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = top

    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
        layout.childLeft ?: child.left

    override fun getViewVerticalDragRange(child: View): Int = layout.height

    override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
        val startTop = layout.childTop ?: 0
        val height = layout.height.coerceAtLeast(1)
        // 1 at the start position, falling to 0 one full height away.
        val alphaFactor = 1f - min(1f, abs(top - startTop).toFloat() / height)
        layout.flingChangeListener?.invoke(top, left, alphaFactor)
    }

    override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
        val startTop = layout.childTop ?: 0
        val startLeft = layout.childLeft ?: releasedChild.left
        val offset = releasedChild.top - startTop
        val dismiss = layout.dismissEnabled &&
            (abs(yvel) > layout.MAX_VELOCITY || abs(offset) > layout.height / 4)
        if (dismiss) {
            layout.needToInvokeDismissListener = true
            val downwards = if (abs(yvel) > layout.MAX_VELOCITY) yvel > 0 else offset > 0
            val finalTop = if (downwards) layout.height else -releasedChild.height
            layout.dragHelper.settleCapturedViewAt(startLeft, finalTop)
        } else {
            layout.dragHelper.settleCapturedViewAt(startLeft, startTop)
        }
        layout.invalidate()
    }

    override fun onViewDragStateChanged(state: Int) {
        if (state == ViewDragHelper.STATE_IDLE && layout.needToInvokeDismissListener) {
            layout.needToInvokeDismissListener = false
            layout.dismissListener?.invoke()
        }
    }
}
