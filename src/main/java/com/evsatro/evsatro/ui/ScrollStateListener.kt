package com.evsatro.evsatro.ui

import com.google.android.material.appbar.AppBarLayout

/**
 * updateNavLayout installs this on the app bar behavior for every navigation fragment view.
 */
class ScrollStateListener: AppBarLayout.Behavior.a_2() {
    // No-op callback
    override fun a(layout: AppBarLayout) {
    }
}
