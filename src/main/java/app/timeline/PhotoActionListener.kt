/*
 * Handles two action-sheet buttons by action code: 0 force-uploads the selected photos, and any
 * other code asks the user to confirm deleting them. In both paths, the selection is read from the
 * view model's selectedPhotoItems map.
 */
package app.timeline

import android.view.View
import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.telkomsigma.mobilecloudbisnis.R

class PhotoActionListener(private val sheet: TimelineActionSheet, private val action: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            FORCE_UPLOAD -> {
                sheet.clearViewCache()
                // The map's values are copied to a list for the upload. The view cache is cleared
                // before the upload, and action mode is turned off after it.
                PhotosHelper.forceUpload(sheet.getViewModel().selectedPhotoItems.values.toList())
                sheet.getPhotosNavFragment().setActionModeEnabled(false)
                AnalyticsTracker.logEvent(null, "photos_actions_forceupload")
            }
            else -> {
                if (sheet.showSimilarPhotoActions) {
                    AnalyticsTracker.logEvent(null, "similar_photos_actions_delete")
                }
                sheet.clearViewCache()
                // Nothing is deleted here; the dialog only receives a SelectionDialogCallback.
                // Each getQuantityString call passes the selection size twice, once to choose the
                // plural form and once as the format argument. For example, 3 selected items pick
                // the plural form for 3 and insert 3 into the text.
                Dialogs.showMessageDialog(sheet.p(), sheet.w().getQuantityString(
                    if (sheet.getViewModel().isPersonalInstance()) {
                        R.plurals.l_photos_itemsDeleteConfirmation_personal
                    } else {
                        R.plurals.l_photos_itemsDeleteConfirmation_family
                    }, sheet.getViewModel().selectedPhotoItems.size,
                    sheet.getViewModel().selectedPhotoItems.size),
                    sheet.w().getQuantityString(R.plurals.l_common_itemsDeleteTitle,
                        sheet.getViewModel().selectedPhotoItems.size,
                        sheet.getViewModel().selectedPhotoItems.size),
                    R.string.a_common_delete, R.string.a_common_cancel,
                    com.evsatro.evsatro.ui.photos.timeline.SelectionDialogCallback())
            }
        }
    }

    companion object {
        private const val FORCE_UPLOAD = 0
    }

}
