/*
 * Base screen for restore progress that supplies the restore progress layout as its stub, titles
 * the toolbar, and switches which indicators and buttons are visible as the work moves between
 * processing, finished and cancelled. View lookups go through getCachedView, which remembers each
 * found view by id until the view hierarchy is destroyed. updateForState both redraws the screen
 * and records the current state, and it closes progressDialog once the work ends.
 */
package com.evsatro.evsatro.ui.contacts

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.ui.contacts.utils.State
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

abstract class ProgressBaseFragment: ContactsBaseFragment() {
    override val stubLayoutRes: Int = R.layout.fragment_restore_progress

    val viewCache = mutableMapOf<Int, View>()
    var progressDialog: AlertDialog? = null
    var state = State.PROCESSING

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {}

    /**
     * The cache is cleared here so that a recreated view never receives views from the old
     * hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.run {
            text = getString(R.string.l_contacts_restore_title)
        }
    }

    /**
     * Returns the cached view, or else finds it in the current root view and caches it. A miss
     * returns null and is not cached, so the lookup is retried next time, including calls made
     * before the view exists.
     */
    open fun getCachedView(id: Int): View? {
        return viewCache[id]
            ?: (view?.findViewById<View>(id)?.also {
                viewCache[id] = it
            })
    }

    fun updateForState(newState: State) {
        when (newState) {
            State.PROCESSING -> {
                getCachedView(R.id.restore_check).setVisibleOrGone(false)
                getCachedView(R.id.progress_bg).setVisibleOrGone(true)
                getCachedView(R.id.progress_bar).setVisibleOrGone(true)
                getCachedView(R.id.progress_text).setVisibleOrGone(true)
                getCachedView(R.id.btn_back).setVisibleOrGone(false)
                getCachedView(R.id.btn_cancel).setVisibleOrGone(true)
                getCachedView(R.id.btn_retry).setVisibleOrGone(false)
            }

            // Both end states show a full, determinate ring at 100 with a result icon and a back
            // button. Only failure swaps the title to the error text, shows the try again subtitle
            // and offers retry, while success leaves the title unchanged.
            State.SUCCEED,
            State.FAILED -> {
                val isSuccess = newState == State.SUCCEED
                if(!isSuccess) {
                    (getCachedView(com.evsatro.cloudikefiles.R.id.title) as AppCompatTextView)
                        .setText(R.string.l_contacts_restoreError_title)
                }
                getCachedView(R.id.subtitle).setVisibleOrGone(!isSuccess)
                (getCachedView(R.id.subtitle) as AppCompatTextView).text = if(isSuccess) "" else {
                    getString(R.string.l_notification_tryAgain)
                }
                (getCachedView(R.id.restore_check) as AppCompatImageView).setImageResource(
                    if (isSuccess) R.drawable.ic_restore_completed else R.drawable.ic_restore_failed
                )
                getCachedView(R.id.progress_bg).setVisibleOrGone(true)
                getCachedView(R.id.progress_bar).setVisibleOrGone(true)
                (getCachedView(R.id.progress_bar) as CircularProgressBar).isIndeterminate = false
                (getCachedView(R.id.progress_bar) as CircularProgressBar).progress = 100f
                (getCachedView(R.id.progress_text) as AppCompatTextView).text = ""
                getCachedView(R.id.restore_check).setVisibleOrGone(true)
                getCachedView(R.id.btn_cancel).setVisibleOrGone(false)
                getCachedView(R.id.btn_back).setVisibleOrGone(true)
                getCachedView(R.id.btn_retry).setVisibleOrGone(!isSuccess)

                progressDialog?.run { if (isShowing) dismiss() }
            }

            // Cancelling hides the ring and the result icon and clears the texts. It leaves
            // progress_bg invisible rather than gone, so it still takes up its space, and it does
            // not touch progress_text.
            State.CANCELLED -> {
                (getCachedView(com.evsatro.cloudikefiles.R.id.title) as AppCompatTextView).text = ""
                (getCachedView(R.id.subtitle) as AppCompatTextView).text = ""
                getCachedView(R.id.restore_check).setVisibleOrGone(false)
                (getCachedView(R.id.progress_bg) as AppCompatImageView).visibility = View.INVISIBLE
                getCachedView(R.id.progress_bar).setVisibleOrGone(false)
                getCachedView(R.id.btn_cancel).setVisibleOrGone(false)
                getCachedView(R.id.btn_back).setVisibleOrGone(true)
                getCachedView(R.id.btn_retry).setVisibleOrGone(false)

                progressDialog?.run { if (isShowing) dismiss() }
            }
        }
        // The state is recorded only after the views are updated, so a cast above that throws on a
        // missing view leaves the old state in place.
        state = newState
    }

    override fun clearCache() {
        viewCache.clear()
    }
}
