package com.evsatro.evsatro.ui.photos.albums

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telkomsigma.mobilecloudbisnis.R

fun onRefreshFinished(fragment: AlbumsFragment) {
    val refreshLayout: SwipeRefreshLayout? = fragment
        .findCachedViewById(R.id.refresh_layout) as com.evsatro.evsatro.ui.view.SwipeRefreshLayout?
    refreshLayout?.isRefreshing = false
    fragment.updateEmptyState()
}
