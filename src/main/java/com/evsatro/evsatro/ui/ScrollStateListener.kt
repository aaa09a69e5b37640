package com.evsatro.evsatro.ui

import com.google.android.material.appbar.AppBarLayout

/**
 * updateNavLayout installs this on the app bar behavior for every navigation fragment view.
 */
class ScrollStateListener: AppBarLayout.Behavior.DragCallback() {
    // The app bar is never dragged by itself; it moves only with the content.
    override fun canDrag(layout: AppBarLayout): Boolean = false
}
