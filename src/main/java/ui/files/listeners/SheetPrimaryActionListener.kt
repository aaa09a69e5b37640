/*
 * Dismisses the files action sheet with the export action for code 0 or the delete action
 * otherwise; a null delete action makes the click do nothing.
 */
package ui.files.listeners

import android.view.View
import com.evsatro.evsatro.ui.files.FilesActionSheet

class SheetPrimaryActionListener(
    val sheet: FilesActionSheet, val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> sheet.dismissWithAction(sheet.exportAction)
            else -> sheet.deleteAction?.let { sheet.dismissWithAction(it) }
        }
    }

}
