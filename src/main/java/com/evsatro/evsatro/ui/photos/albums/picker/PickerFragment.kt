/*
 * Turns a timeline screen into a multi-select picker whose toolbar shows a title, back and confirm
 * buttons, and a subtitle with the selected count. onToolbarReady keeps the subtitle view and
 * wires the buttons; onViewReady then turns on multiple choice, fills the subtitle and disables
 * pull-to-refresh. Confirm navigates back and keeps the selection, while cancel clears
 * selectedPhotoItems first.
 */
package com.evsatro.evsatro.ui.photos.albums.picker

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evsatro.evsatro.ui.photos.timeline.TimelineBaseFragment
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

open class PickerFragment : TimelineBaseFragment() {

    override val toolbarLayoutRes: Int
        get() = R.layout.toolbar_two_lines_back_confirm

    /**
     * System back also goes through onCancel, so it drops the selection just like the toolbar back
     * button; subclasses change this by overriding onCancel.
     */
    final override val onBackPressedCallback: () -> Unit = ::onCancel

    var subtitleView: TextView? = null

    final override fun onSelectedCountChanged(count: Int) {
        subtitleView?.let {
            // The number is put in front of the plural text, and count also picks the plural form
            // and fills its format argument.
            val text = "$count " + resources.getQuantityString(R.plurals.l_common_selectedItems, count, count)
            it.text = text
        }
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle)
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.setText(R.string.a_common_addToAlbum)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            onCancel()
        }
        toolbar.findViewById<View>(R.id.toolbar_confirm)?.setOnClickListener {
            onConfirm()
        }
    }

    final override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        itemInteractionController!!.exitOnEmpty = false
        itemInteractionController!!.setMultipleChoiceMode(true)
        // The subtitle is filled before any selection change arrives; the !! calls require the
        // controller to be non-null here.
        onSelectedCountChanged(itemInteractionController!!.getSelectedCount())
        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isEnabled = false
    }

    open fun onConfirm() {
        navigateBackSafely()
    }

    open fun onCancel() {
        selectedPhotoItems.clear()
        navigateBackSafely()
    }
}
