/*
 * Dismisses the files action sheet with the download action for code 0 or the copy action
 * otherwise; a null copy action makes the click do nothing.
 */
package ui.files.listeners

import android.view.View
import com.evsatro.evsatro.ui.files.FilesActionSheet

class SheetSecondaryActionListener(
    val sheet: FilesActionSheet,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> sheet.dismissWithAction(sheet.downloadAction)
            else -> sheet.copyAction?.let { sheet.dismissWithAction(it) }
        }


    }

}
