/*
 * Handles the URI returned by a document picker. It keeps write access to that URI, then starts a
 * blocking upload of the currently selected photos from the timeline to it.
 */
package app.photos.listeners

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import photos.action.PhotoAction

class UriPermissionResultCallback(val fragment: PhotosNavFragment) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(it: Uri?) {
        // A null URI, such as from a cancelled picker, ends the call before any permission or
        // upload step.
        val uri = it ?: return
        // Makes write access last across restarts. This throws SecurityException if the URI was
        // not granted as persistable.
        fragment.requireActivity().contentResolver
            .takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The selected items are copied into a list at this moment, so later selection changes do
        // not affect the upload.
        fragment.rootVM.run {
            PhotosBlockingOperationHandler.handle(
                PhotoAction.UploadPhotosAction(
                    timeline,
                    uri,
                    selectedPhotoItems.values.toList()
                )
            )
        }
    }
}
