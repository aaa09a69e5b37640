/*
 * Click handler for the filter control that acts on the tab index set when it was created. Tab 0
 * opens the timeline filter sheet and logs an analytics event, and every other tab moves the pager
 * to page 2.
 */
package app.photos.listeners

import android.view.View
import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.timeline.TimelineFilterActionSheet
import com.evsatro.evsatro.ui.view.LockableViewPager
import com.telkomsigma.mobilecloudbisnis.R

class PhotosFilterClickListener(
    val fragment: PhotosHomeFragment,
    val tabIndex: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Any index other than 0, negative ones included, takes the pager branch.
        when (tabIndex) {
            0 -> {
                // Throws NullPointerException if the fragment is not attached to an activity.
                TimelineFilterActionSheet().t0(fragment.activity!!.supportFragmentManager, "FilterActionSheet")
                // The event name is photos_filters_view while the fragment reports an empty state,
                // and familycloud_filters_view otherwise.
                AnalyticsTracker.logEvent(null, if (fragment.isEmptyState()) "photos_filters_view" else "familycloud_filters_view")
            }
            else -> {
                // If the fragment has no view or no pager, the page is left unchanged.
                val pager = fragment.view?.findViewById<android.view.View>(R.id.pager) as LockableViewPager?
                pager?.currentItem = 2
            }
        }
    }
}
