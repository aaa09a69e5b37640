/*
 * Handles two action-sheet buttons by action code: 0 dispatches the selected photos through one of
 * two view-model calls, and any other code asks the user to confirm removing them from the album.
 * Both paths clear the sheet's view cache first.
 */
package app.timeline

import android.view.View
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.telkomsigma.mobilecloudbisnis.R

class ToggleSelectionListener(private val sheet: TimelineActionSheet, private val action: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            UNSELECT_ALL_FROM_BOTTOM_SHEET -> {
                sheet.clearViewCache()
                if (sheet.getViewModel().isPersonalInstance()) {
                    sheet.getViewModel().dispatchSelectedPhotosTwo()
                } else {
                    sheet.getViewModel().dispatchSelectedPhotosOne()
                }
            }
            else -> {
                sheet.clearViewCache()
                // No dialog is shown when the sheet has no album item.
                sheet.albumItem?.let {
                    // The message picks the single-item string only when exactly one photo is
                    // selected, so 0 or 2 selected photos get the plural text. The title uses the
                    // selection size as both the plural quantity and the format argument.
                    Dialogs.showMessageDialog(sheet.p(), sheet.y(
                        if (sheet.getViewModel().selectedPhotoItems.size == 1) {
                            R.string.l_albums_itemDeleteConfirmation
                        } else {
                            R.string.l_albums_itemsDeleteConfirmation
                        }
                    ), sheet.w().getQuantityString(
                        R.plurals.l_common_itemsDeleteTitle, sheet.getViewModel().selectedPhotoItems
                            .size, sheet.getViewModel().selectedPhotoItems.size
                    ), R.string.a_common_delete, R.string.a_common_cancel,
                        com.evsatro.evsatro.ui.photos.timeline.DeleteFromAlbumDialogCallback())
                }
            }
        }
    }

    companion object {
        private const val UNSELECT_ALL_FROM_BOTTOM_SHEET = 0
    }

}
