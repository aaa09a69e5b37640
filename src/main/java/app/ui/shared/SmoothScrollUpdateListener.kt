/*
 * Turns animated integer values into ViewPager2 fake-drag steps. The last value is shared through
 * an IntRef across updates, and progress is reported as a fraction of the pager width.
 */
package app.ui.shared

import android.animation.ValueAnimator
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

internal class SmoothScrollUpdateListener(
    private val previousValue: Ref.IntRef,
    private val pager: ViewPager2,
    private val callback: ((Float) -> Unit)?
): ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val currentValue = animation.animatedValue as Int
        // Previous 100 and current 130 give fakeDragBy(-30f).
        val currentPxToDrag = (currentValue - previousValue.element).toFloat()
        pager.fakeDragBy(-currentPxToDrag)
        previousValue.element = currentValue
        callback?.invoke(currentValue / pager.width.toFloat())
    }
}
