/*
 * Dismisses the action sheet with the offline action when useFirstAction is true, otherwise with
 * the remove-link action, but only if that action is not null.
 */
package ui.files.listeners

import android.view.View
import com.evsatro.evsatro.ui.files.FilesActionSheet

class SheetToggleClickListener(val useFirstAction: Boolean, val sheet: FilesActionSheet) : View.OnClickListener {

    override fun onClick(v: View) {
        if (useFirstAction) {
            sheet.dismissWithAction(sheet.offlineAction)
        } else {
            sheet.removeLinkAction?.let { sheet.dismissWithAction(it) }
        }
    }
}
