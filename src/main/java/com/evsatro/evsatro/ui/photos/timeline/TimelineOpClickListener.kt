/*
 * Handles a timeline click by its selector: 0 opens the fragment's photos sheet, and any other
 * value constructs a ReloadLocalAction.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.view.View

class TimelineOpClickListener(
    private val fragment: TimelineFragment,
    private val selector: Int
) : View.OnClickListener {

    private companion object {
        const val CLICK_PLUS_BUTTON = 0
    }

    override fun onClick(v: View) {
        when(selector) {
            CLICK_PLUS_BUTTON -> {
                fragment.showPhotosSheet()
            }
            else -> {
                ReloadLocalAction()
            }
        }
    }
}
