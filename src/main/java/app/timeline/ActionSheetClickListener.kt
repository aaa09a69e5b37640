/*
 * Handles two timeline action-sheet buttons by action code: 0 goes to album selection, and any
 * other code starts a download. Each path clears the sheet's view cache before handing off, and
 * album selection also turns action mode off before navigating.
 */
package app.timeline

import android.view.View
import androidx.core.os.bundleOf
import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.telkomsigma.mobilecloudbisnis.R

class ActionSheetClickListener(private val sheet: TimelineActionSheet, private val action: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            SELECT_TO_BOTTOM_SHEET -> {
                // Album selection logs an event only when similar-photo actions are shown.
                if (sheet.showSimilarPhotoActions) {
                    AnalyticsTracker.logEvent(null, "similar_photos_actions_album_add")
                }
                sheet.clearViewCache()
                sheet.getPhotosNavFragment().setActionModeEnabled(false)
                // The flashbacks mode reaches the album screen under the backToFlashbacks key.
                sheet.getNavController().navigate(R.id.fragment_select_album, bundleOf
                    ("backToFlashbacks" to sheet.flashbacksMode), null)
            }
            else -> {
                // The similar-photo event name takes precedence; otherwise the name depends on
                // whether the view model reports a personal instance.
                AnalyticsTracker.logEvent(null, if (sheet.showSimilarPhotoActions) {
                    "similar_photos_actions_download"
                } else {
                    if (sheet.getViewModel().isPersonalInstance()) {
                        "photos_actions_download"
                    } else {
                        "familycloud_actions_download"
                    }
                })
                sheet.clearViewCache()
                sheet.getPhotosNavFragment().downloadCallback.onDownload(null)
            }
        }
    }

    companion object {
        private const val SELECT_TO_BOTTOM_SHEET = 0
    }

}
