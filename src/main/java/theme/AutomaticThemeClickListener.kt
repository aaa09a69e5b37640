/*
 * Handles theme-screen taps. With param 0 it toggles the automatic-theme preference, and with any
 * other value it switches the fragment to the light theme.
 */
package theme

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.ui.more.settings.theme.ThemeFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import androidx.core.os.bundleOf

class AutomaticThemeClickListener( val fragment: ThemeFragment,val param: Int ) : View.OnClickListener{
    override fun onClick(v: View?) {
        when (param) {
            0 -> {
                // Writes the inverse of the current setting. apply changes the in-memory
                // preferences at once and writes to disk later.
                Prefs.preferences.edit().putBoolean("auth_theme_enabled", !Prefs.isAutomaticThemeEnabled)
                    .apply()
                // Syncs the switch and the analytics event with the stored value after the toggle.
                fragment.requireView().findViewById<SwitchCompat>(R.id.automatic_switch).setChecked(Prefs.isAutomaticThemeEnabled)
                AnalyticsTracker.logEvent(
                    bundleOf(
                        "Enabled" to CommonUtils.boolToString(Prefs.isAutomaticThemeEnabled)
                    )
                ,"theme_automatic_switch")

                // Marks the activity's result as OK for the screen that started it.
                fragment.requireActivity().setResult(
                    Activity.RESULT_OK
                )
            }
            else ->{
                fragment.setLightTheme()
            }
        }

    }
}
