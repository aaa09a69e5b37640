/*
 * Handles two info-sheet buttons by action code. Code 0 dismisses through the sheet's dismiss
 * callback and does nothing if none is set. Any other code clears the view cache and opens the
 * photo info screen.
 */
package app.timeline

import android.view.View
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.telkomsigma.mobilecloudbisnis.R

class InfoActionListener(private val sheet: TimelineActionSheet, private val action: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            POP_FROM_BOTTOM_SHEET -> sheet.onDismissCallback?.let {
                sheet.dismissWithAction(it)
            }
            else -> {
                sheet.clearViewCache()
                sheet.getNavController().navigate(R.id.fragment_photos_info, null, null)
            }
        }
    }

    companion object {
        private const val POP_FROM_BOTTOM_SHEET = 0
    }

}
