/*
 * Shows the notifications screen by giving the base fragment its content and toolbar layouts, then
 * fills in the toolbar once it is ready. The view cache is emptied whenever the view is destroyed.
 */
package com.evsatro.evsatro.ui.more.notifications

import android.view.View
import android.widget.TextView
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

class NotificationsFragment : BaseFragment() {
    companion object {
        const val DEFAULT_INT = 0
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    override val stubLayoutRes: Int get() {
        return R.layout.fragment_more_notifications
    }

    override val navStateFlag: Boolean? get() {
        return false
    }

    override val toolbarLayoutRes: Int get() {
        return R.layout.toolbar_title_back
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.a_more_notifications)

        // The safe calls skip the title or listener when the toolbar layout lacks that id; the
        // back button's listener gets this fragment and 9.
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(
            CleanerClickListener(this, 9)
        )
    }

    override fun clearCache() {
        viewCache.clear()
    }
}
