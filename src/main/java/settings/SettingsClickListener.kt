/*
 * Routes clicks from several settings controls by action code: 0 toggles video auto-upload, 1
 * toggles the PIN lock, and any other value opens the theme screen. Each branch reads switch state
 * through requireView, so it must run while the fragment has a view.
 */
package settings

import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.more.settings.SettingsFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R

class SettingsClickListener(
    private val fragment: SettingsFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            // Video auto-upload switch
            0 -> {
                // Passes the inverse of the switch's current checked state; for example, checked
                // true gives setVideoUploadEnabled(false).
                fragment.setVideoUploadEnabled(!fragment.requireView().findViewById<SwitchCompat>(R.id.switchAutoUploadVideo).isChecked)
                // Runs after the setter so the upload configuration is rebuilt from the changed
                // setting.
                PhotosHelper.updateUploadConfiguration()
                AnalyticsTracker.logEvent(
                    bundleOf(
                        "Enabled" to CommonUtils.boolToString(fragment.requireView().findViewById<SwitchCompat>(R.id.switchAutoUploadVideo).isChecked)
                    ), "settings_videoupload_switch"
                )
            }
            // PIN lock switch
            1 -> {
                // When a PIN exists, it is cleared and the change-PIN row and divider are hidden.
                // When none exists, the switch is checked at once and PIN creation starts.
                if (SettingsFragment.hasPinSet()) {
                    Prefs.setPinCode(null)
                    fragment.requireView().findViewById<SwitchCompat>(R.id.switch_pin).isChecked = false
                    fragment.requireView().findViewById<LinearLayoutCompat>(R.id.change_pin)
                        .setVisibleOrGone(false)
                    fragment.requireView().findViewById<View>(R.id.change_divider)
                        .setVisibleOrGone(false)
                } else {
                    fragment.requireView().findViewById<SwitchCompat>(R.id.switch_pin).isChecked = true
                    fragment.storagePermissionLauncher.launch(PinMode.CREATE)
                }

                // Checked after the branch, so when the PIN has just been cleared, or none is
                // stored yet, biometric unlock is turned off along with its switch.
                if (!SettingsFragment.hasPinSet()) {
                    Prefs.setBiometricEnabled(false)
                    fragment.requireView().findViewById<SwitchCompat>(R.id.switch_biometric).isChecked = false
                }

                // Logs the switch's state as set above, which can differ from whether a PIN has
                // actually been stored.
                AnalyticsTracker.logEvent(
                    bundleOf(
                        "Enabled" to CommonUtils.boolToString(fragment.requireView().findViewById<SwitchCompat>(R.id.switch_pin).isChecked)
                    ), "settings_security_switch"
                )
            }
            // Theme screen
            else -> {
                // Reached for every action code other than 0 and 1.
                fragment.findNavController()
                    .navigate(R.id.fragment_more_theme, null, null)
            }
        }
    }
}
