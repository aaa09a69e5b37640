/*
 * Stops the pull-to-refresh spinner if the layout is found, then has the fragment recompute its
 * empty state.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telkomsigma.mobilecloudbisnis.R

fun onRefreshFinished(fragment: AlbumsFragment) {
    // requireView throws when the fragment currently has no view.
    val refreshLayout: SwipeRefreshLayout? = fragment
        .requireView().findViewById<View>(R.id.refresh_layout) as com.evsatro.evsatro.ui.view.SwipeRefreshLayout?
    refreshLayout?.isRefreshing = false
    fragment.updateEmptyState()
}
