/*
 * Dismisses the files action sheet with the action picked by its code: 0 is move, 1 is rename, and
 * any other value is the extra action.
 */
package ui.files.listeners

import android.view.View
import com.evsatro.evsatro.ui.files.FilesActionSheet

class SheetMultiActionListener(
    val sheet: FilesActionSheet, val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> sheet.dismissWithAction(sheet.moveAction)
            // When the rename or extra action is null, nothing is called and the sheet stays open.
            1 -> sheet.renameAction?.let { sheet.dismissWithAction(it) }
            else -> sheet.extraAction?.let { sheet.dismissWithAction(it) }
        }


    }

}
