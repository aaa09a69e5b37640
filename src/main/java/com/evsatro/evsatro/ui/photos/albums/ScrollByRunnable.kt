/*
 * When run, scrolls the given NestedScrollView down by the fragment's app bar height, leaving the
 * horizontal position unchanged.
 */
package com.evsatro.evsatro.ui.photos.albums

import androidx.core.widget.NestedScrollView

class ScrollByRunnable(
    view: NestedScrollView,
    private val scrollView: NestedScrollView,
    private val fragment: AlbumsFragment
) : Runnable {

    override fun run() {
        val appBarHeight = fragment.getAppBarHeight
        scrollView.scrollBy(0, appBarHeight)
    }
}
