/*
 * Runs the file action for a click: kind 0 shares the media fragment's current file, and any other
 * kind opens the local copy of OpenWithFragment's file.
 */
package app.files.media

import android.view.View
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment
import com.evsatro.evsatro.ui.files.open.OpenWithFragment

class FileActionClickListener(
    private val fragment: FilesOpBaseFragment,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            // Throws if currentFileItem is still null when the click arrives.
            0 -> (fragment as FilesMediaFragment).run { shareItem(currentFileItem!!) }
            else -> (fragment as OpenWithFragment).run { openFile(fileItem.getLocalFile()) }
        }
    }
}
