/*
 * Base for screens reached from the bottom navigation: after its view is created it shows or hides
 * the inherited bottom navigation view and the activity's floating action button from
 * bottomNavHidden and fabHidden, sets the toolbar's scroll flags and stops the app bar from being
 * dragged on its own. Back presses finish every activity of the task.
 */
package com.evsatro.evsatro.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.CallSuper
import androidx.appcompat.view.ActionMode
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.google.android.material.appbar.AppBarLayout
import com.telkomsigma.mobilecloudbisnis.R

abstract class BaseNavFragment : BaseFragment() {
    open val fabHidden = true
    open var bottomNavHidden = false
    open var toolbarScrollable = false
    open var bottomNavVisible: Boolean? = null

    private val onBackPressedCallback = {
        requireActivity().finishAffinity()
    }
    override val backPressHandler: (() -> Unit) get() = onBackPressedCallback
    internal var backPressedHandler: OnBackPressedCallback? = null

    var titleView: TextView? = null

    /** The action mode started by BaseFragment.setActionMode; null when none is active. */
    var actionMode: ActionMode? = null

    private val viewCache = mutableMapOf<Int, View?>()

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    @CallSuper
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavLayout(view)
    }

    fun updateNavLayout(hostView: View) {
        // A hidden bottom navigation forces a fixed toolbar, and the property keeps that value for
        // later calls.
        if (bottomNavHidden) {
            toolbarScrollable = false
        }

        bottomNavView?.setVisibleOrGone(!bottomNavHidden)

        requireActivity().findViewById<View>(R.id.floating_action_button)?.apply { setVisibleOrGone(!fabHidden) }

        val p = appbarLayout?.layoutParams
        // Null when the app bar is not in a CoordinatorLayout, and then no drag callback is set.
        val params = p as? CoordinatorLayout.LayoutParams
        // The toolbar scrolls away with the content only when it is scrollable
        toolbar?.run {
            // When scrollable, the toolbar leaves with the scrolling content, comes back on any
            // reverse scroll and snaps fully open or shut; 0 keeps it fixed.
            val scrollFlags = if (toolbarScrollable) {
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            } else {
                0
            }
            (layoutParams as AppBarLayout.LayoutParams).scrollFlags = scrollFlags
        }
        (params?.behavior as? AppBarLayout.Behavior)?.setDragCallback(ScrollStateListener())
    }

    /**
     * Clears the cached views
     */
    override fun clearCache() {
        viewCache.clear()
    }
}
