/*
 * Handles clicks on the link-creation screen. Action 0 asks the fragment to confirm going back.
 * Any other action submits the configuration held in ShareLinkHelper.configState: an expiry date
 * already in the past is rejected with an error toast, and otherwise the screen navigates back and
 * hands the configuration to one of three view-model calls chosen by the navigation arguments.
 */
package app.navargs

import android.view.HapticFeedbackConstants
import android.view.View
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.share.CreateLinkFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.telkomsigma.mobilecloudbisnis.R
import java.util.Calendar

class CreateLinkClickListener(
    private val fragment: CreateLinkFragment,
    private val action: Int
) : View.OnClickListener {

    companion object {
        private const val ACTION_BACK = 0
    }

    override fun onClick(v: View) {
        when (action) {
            ACTION_BACK -> fragment.confirmBack()
            else -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                val configState = ShareLinkHelper.configState
                // The state value must be a Configuration; any other value makes this cast throw.
                val expires = (configState.value as SharedLinkItem.Configuration).expires
                // A link whose expiration date has already passed is rejected
                if (!expires.isNullOrBlank()) {
                    val date = ShareLinkHelper.dateFormat.parse((configState.value as SharedLinkItem.Configuration).expires!!)!!
                    // Compares against the current device time, so a link that expires earlier
                    // today is already refused.
                    if (date.before(Calendar.getInstance().time)) {
                        Toasts.showError(fragment.activity, fragment.getString(R.string.l_notification_invalidLinkLifetime))
                        return
                    }
                }
                fragment.navigateBackSafely()
                // sharePhotos is checked before editMode, so when both are set the photos are
                // shared and no album link is updated. Both album branches require albumItem to be
                // non-null.
                if (fragment.navArgs.sharePhotos) fragment.rootVM.shareSelectedPhotos(configState.value as SharedLinkItem.Configuration)
                else if (fragment.navArgs.editMode) fragment.rootVM.updateAlbumLink(fragment.linkId, fragment.navArgs.albumItem!!, configState.value as SharedLinkItem.Configuration)
                else fragment.rootVM.createAlbumLink(fragment.navArgs.albumItem!!, configState.value as SharedLinkItem.Configuration)
            }
        }
    }
}
