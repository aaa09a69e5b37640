package callbacks

import androidx.activity.result.ActivityResultCallback
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.utils.FilesHelper

/**
 * Back from the app that opened a file: a file that was changed there is uploaded again to the
 * folder it came from.
 */
class OpenFileCallback(private val fragment: FilesOpBaseFragment) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(result: Boolean) {
        if (fragment.isAdded) FilesHelper.handleOpenWithFile()
    }
}
