/*
 * Logs an analytics event on each onboarding page selection. When a scroll settles on the first or
 * last page, it jumps without animation to the matching inner page, so swiping appears to loop.
 */
package app.callbacks

import com.evsatro.evsatro.analytics.AnalyticsTracker
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.ui.MainActivity

class OnboardingPageListener(val pager: ViewPager2, val activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        AnalyticsTracker.logEvent(null, "onboarding_page_swipe")
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager2.SCROLL_STATE_IDLE) {
            // On the first or last page, jump to its counterpart so the pages loop
            when {
                pager.currentItem == 0 ->{
                    // With 5 items, settling on page 0 jumps to page 3, and settling on page 4
                    // jumps to page 1. The !! throws if the adapter has no items list.
                    pager.setCurrentItem(activity.pagerAdapter.items!!.size - 2,false)
                    // notifyDataSetChanged runs after each jump to rebind the pages.
                    activity.pagerAdapter.notifyDataSetChanged()
                }
                pager.currentItem == activity.pagerAdapter.items!!.size - 1 -> {
                    pager.setCurrentItem(1, false)
                    activity.pagerAdapter.notifyDataSetChanged()
                }
            }
        }
    }
}
