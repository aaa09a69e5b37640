/*
 * Handles the result of a multiple-permission request for a BaseFragment. When nothing is denied,
 * it runs and clears the pending action, and it notifies PhotosHelper if pendingFullscreenCallback
 * is true. When anything is denied, it records which permission group the request contained. If
 * the rationale would not be shown, it offers a dialog with Settings and Cancel buttons. Both
 * flags are reset to false at the end on every path.
 */
package app.callbacks

import android.os.Build
import androidx.activity.result.ActivityResultCallback
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.telkomsigma.mobilecloudbisnis.R

class PermissionResultHandler(val fragment: BaseFragment) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(map: Map<String, Boolean>) {
        // An empty map counts as granted. For example, {READ_CONTACTS=true, WRITE_CONTACTS=false}
        // is treated as denied.
        val anyDenied = map.isNotEmpty() && map.values.any { !it }
        if (!anyDenied) {
            val action = fragment.pendingPermissionAction
            action?.invoke()
            fragment.pendingPermissionAction = null
            if (fragment.pendingFullscreenCallback) {
                PhotosHelper.onMediaPermissionGranted()
            }
        } else {
            // These flags record which group appeared in the request, whether or not that
            // permission was the denied one.
            fragment.pendingFullscreenCallback =
                map.containsKey("android.permission.READ_EXTERNAL_STORAGE") || 
                map.containsKey("android.permission.WRITE_EXTERNAL_STORAGE") || 
                map.containsKey("android.permission.ACCESS_MEDIA_LOCATION")
            fragment.pendingPlainCallback =
                map.containsKey("android.permission.READ_CONTACTS") || 
                map.containsKey("android.permission.WRITE_CONTACTS")
            var title: String? = null
            var message: String? = null
            // Storage is checked before contacts. Below Android 11 (R) the storage strings are
            // used, otherwise the media strings.
            if (fragment.pendingFullscreenCallback && !fragment.shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")) {
                title = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    fragment.getString(R.string.l_notification_needsStoragePerm_title)
                } else {
                    fragment.getString(R.string.l_notification_needsMediaPerm_title)
                }
                message = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    fragment.getString(R.string.l_notification_needsStoragePerm_msg)
                } else {
                    fragment.getString(R.string.l_notification_needsMediaPerm_msg)
                }
            } else if (fragment.pendingPlainCallback && !fragment.shouldShowRequestPermissionRationale("android.permission.WRITE_CONTACTS")) {
                title = fragment.getString(R.string.l_notification_needsContactsPerm_title)
                message = fragment.getString(R.string.l_notification_needsContactsPerm_msg)
            } else if (fragment.pendingPlainCallback && !fragment.shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                title = fragment.getString(R.string.l_notification_needsContactsPerm_title)
                message = fragment.getString(R.string.l_notification_needsContactsPerm_msg)
            }
            // When no text was chosen, the fragment's onResumeAction runs instead of a dialog.
            if (title.isNullOrBlank() && message.isNullOrBlank()) {
                fragment.onResumeAction?.invoke()
            } else {
                Dialogs.showMessageDialog(fragment.requireActivity(), message, title, R.string.a_common_settings, R.string.a_common_cancel, BaseFragment.PermissionDialogListener(fragment), false)
            }
        }
        // Resetting here means neither flag carries over into the next result.
        fragment.pendingFullscreenCallback = false
        fragment.pendingPlainCallback = false
    }
}
