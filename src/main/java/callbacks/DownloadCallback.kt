package callbacks

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.cloudikefiles.core.FileManager

/**
 * The user chose a folder on the device: each selected file is downloaded into it. Nothing
 * happens when the choice was cancelled.
 */
class DownloadCallback(private val fragment: FilesOpBaseFragment) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        if (result == null) return
        fragment.selectedFileItems.values.filter { !it.isDirectory }.forEach {
            FileManager.downloader.enqueueFile(it, result)
        }
    }
}
