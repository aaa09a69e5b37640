/*
 * Connects an optional swipe-to-refresh layout to the overridable onPullToRefresh hook. It also
 * locks swiping on the activity's pager while an action mode is shown, so a page change cannot
 * interrupt the mode.
 */
package com.evsatro.evsatro.ui.photos

import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsatro.evsatro.ui.view.LockableViewPager
import com.telkomsigma.mobilecloudbisnis.R

open class PhotosBaseFragment : PhotosOpBaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This uses a safe call, so layouts without refresh_layout simply get no refresh
        // behaviour.
        view.findViewById<SwipeRefreshLayout?>(R.id.refresh_layout)
            ?.apply {
                setColorSchemeResources(R.color.brand_normal)
                setProgressBackgroundColorSchemeResource(R.color.bg_secondary)
                setOnRefreshListener {
                    onPullToRefresh()
                }
            }
    }

    override fun onActionModeStarted() {
        // If the activity has no pager view, the lock is skipped. onActionModeDismissed must
        // follow to unlock swiping.
        activity?.findViewById<LockableViewPager>(R.id.pager)?.swipeLocked = true
    }

    override fun onActionModeDismissed() {
        activity?.findViewById<LockableViewPager>(R.id.pager)?.swipeLocked = false
    }

    // Invoked by the pull-to-refresh gesture; subclasses provide the refresh work.
    open fun onPullToRefresh() {}

    /// Cache

    private val viewCache = mutableMapOf<Int, View?>()

    override fun clearCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views are dropped once the view hierarchy is destroyed, so none outlives it.
        clearCache()
    }

    companion object {
        private const val DEFAULT_INDEX = 0
    }
}
