/*
 * Routes a banner tap by action code: 0 navigates to adding family photos, 1 handles low cloud
 * storage, and any other code opens the system Wi-Fi settings screen.
 */
package app.timeline

import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.navigation.fragment.findNavController
import app.tools.ToolInstance
import com.evsatro.evsatro.tool.RequestStateHolder
import com.evsatro.evsatro.tool.isSubscriptionsPending
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.telkomsigma.mobilecloudbisnis.R

class BannerClickListener(private val fragment: TimelineFragment, private val action: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            ADD_PHOTOS -> {
                fragment.findNavController().navigate(R.id.fragment_add_family_photos, null, null)
            }
            LOW_CLOUD_STORAGE -> {
                logInfo("CL-18267", "LOW_CLOUD_STORAGE clicked", null)
                // While subscriptions are pending, the request state is reset instead of showing
                // the warning. The warning appears only when fragment.p() yields a NavActivity;
                // any other result, including null, is skipped silently.
                if (isSubscriptionsPending())
                    RequestStateHolder.resetUi(ToolInstance)
                else (fragment.p() as? NavActivity)?.showStorageWarning()

            }
            else -> {
                fragment.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
        }
    }

    companion object {
        private const val ADD_PHOTOS = 0
        private const val LOW_CLOUD_STORAGE = 1
    }
}
