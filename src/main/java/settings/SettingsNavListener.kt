/*
 * Routes settings taps by action code: 0 opens the folder-selection screen and logs an analytics
 * event, and any other code starts the change-PIN flow. The change-PIN branch casts the host
 * activity to NavActivity and marks pinShowing before launching, so it needs the fragment attached
 * to that activity.
 */
package settings

import android.view.View

import androidx.navigation.fragment.findNavController

import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.more.settings.SettingsFragment
import com.telkomsigma.mobilecloudbisnis.R

class SettingsNavListener(
    private val fragment: SettingsFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            // Folder selection screen
            0 -> {
                fragment.findNavController()
                    .navigate(R.id.fragment_more_bucket, null, null)
                // The event carries no parameters, only its name.
                AnalyticsTracker.logEvent(null, "settings_selectfolders_view")
            }
            // Change PIN
            else -> {
                (fragment.activity as NavActivity).pinShowing = true
                fragment.storagePermissionLauncher.launch(PinMode.CHANGE)
            }
        }
    }
}
