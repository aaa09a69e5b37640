package app.photos.listeners

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import photos.action.PhotoAction

class UriPermissionResultCallback(val fragment: PhotosNavFragment) : ActivityResultCallback<Any?> {
    override fun onActivityResult(it: Any?) {
        // A null result ends here without uploading anything.
        val uri = it as Uri? ?: return
        // Write access is persisted before the upload starts, so the uri stays usable after this
        // callback.
        fragment.requireActivity().contentResolver
            .takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The selected photos are copied to a list at this moment, so later selection changes do
        // not affect this upload.
        fragment.rootVM.run {
            PhotosBlockingOperationHandler.load(
                PhotoAction.UploadPhotosAction(
                    timeline,
                    uri,
                    selectedPhotoItems.values.toList()
                )
            )
        }
    }
}
