/*
 * Handles settings switches by action code: 0 toggles cellular auto-upload, 1 toggles biometric
 * unlock, and any other code navigates back.
 */
package settings

import android.view.View

import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf

import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.more.settings.SettingsFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R

class SettingsSwitchListener(
    private val fragment: SettingsFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            // Cellular auto-upload switch
            0 -> {
                // Passes the inverse of the current checked state; for example, unchecked gives
                // setCellularUploadEnabled(true).
                fragment.setCellularUploadEnabled(!fragment.requireView().findViewById<SwitchCompat>(R.id.switchAutoUploadCellular).isChecked)
                // Runs after the setter so the upload configuration picks up the changed cellular
                // setting.
                PhotosHelper.updateUploadConfiguration()
                // The "Enabled" value is the negation of the switch state read after the setter
                // has run.
                AnalyticsTracker.logEvent(
                    bundleOf(
                        "Enabled" to CommonUtils.boolToString(!fragment.requireView().findViewById<SwitchCompat>(R.id.switchAutoUploadCellular).isChecked)
                    ), "settings_cellularupload_switch"
                )
            }
            // Biometric switch; a PIN is required first
            1 -> {
                // The stored preference is flipped first, and the switch is then set from it so
                // the UI shows the stored value.
                Prefs.setBiometricEnabled(!Prefs.isBiometricEnabled())
                fragment.requireView().findViewById<SwitchCompat>(R.id.switch_biometric).isChecked =
                    Prefs.isBiometricEnabled()

                // Biometric unlock needs a PIN, so turning it on with none set starts PIN
                // creation; the preference stays enabled meanwhile.
                if (Prefs.isBiometricEnabled() && !SettingsFragment.hasPinSet()) {
                    fragment.storagePermissionLauncher.launch(PinMode.CREATE)
                }
            }
            else -> {
                // Used for every action code other than 0 and 1.
                fragment.navigateBackSafely()
            }
        }
    }
}
