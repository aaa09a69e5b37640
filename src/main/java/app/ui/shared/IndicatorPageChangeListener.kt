/*
 * Moves an InfinitePageIndicator's highlight when its ViewPager2 selects a page. Running animators
 * are stopped first. The previous dot then gets the unselected drawable and the idle animation,
 * and the new dot gets the selected drawable and the default animation. Finally lastPosition
 * stores the new index for the next call.
 */
package app.ui.shared

import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.ui.utils.InfinitePageIndicator

internal class IndicatorPageChangeListener(
    private val indicator: InfinitePageIndicator
): ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        val newIndex = InfinitePageIndicator.previousIndexOf(indicator, position)
        if (indicator.lastPosition == newIndex) {
            return
        }

        val pager = indicator.viewPager!!
        if (pager.adapter == null || InfinitePageIndicator.adapterCountOf(indicator) <= 0) {
            return
        }

        // Ending before cancelling snaps an interrupted animation to its final values before the
        // animator is pointed at another view.
        if (indicator.idleAnimator!!.isRunning) {
            indicator.idleAnimator!!.end()
            indicator.idleAnimator!!.cancel()
        }
        if (indicator.defaultAnimator!!.isRunning) {
            indicator.defaultAnimator!!.end()
            indicator.defaultAnimator!!.cancel()
        }

        val currentIndex = indicator.lastPosition
        // A negative lastPosition means nothing is selected yet.
        if (currentIndex >= 0) {
            val previousView = indicator.getChildAt(currentIndex)
            previousView?.setBackgroundResource(indicator.unselectedDrawable)
            indicator.idleAnimator!!.setTarget(previousView)
            indicator.idleAnimator!!.start()
        }

        val selectedView = indicator.getChildAt(newIndex)
        selectedView?.setBackgroundResource(indicator.selectedDrawable)
        indicator.defaultAnimator!!.setTarget(selectedView)
        indicator.defaultAnimator!!.start()

        indicator.lastPosition = newIndex
    }
}
