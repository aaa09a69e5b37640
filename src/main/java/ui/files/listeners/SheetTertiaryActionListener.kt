/*
 * Dismisses the action sheet with copy-and-share for code 0, open-with for 1, and create-and-share
 * for any other code; either sharing action is skipped when it is null.
 */
package ui.files.listeners

import android.view.View
import com.evsatro.evsatro.ui.files.FilesActionSheet

class SheetTertiaryActionListener(
    val sheet: FilesActionSheet,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> sheet.copyAndShareAction?.let { sheet.dismissWithAction(it) }
            1 -> sheet.dismissWithAction(sheet.openWithAction)
            else -> sheet.createAndShareAction?.let { sheet.dismissWithAction(it) }
        }


    }

}
