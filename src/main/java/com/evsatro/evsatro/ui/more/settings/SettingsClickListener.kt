/*
 * Handles clicks on two settings rows of a SettingsFragment. Action 0 flips the stored auto-upload
 * flag, asking for media permissions before turning it on, and logs the switch; any other action
 * opens the language bottom sheet.
 */
package com.evsatro.evsatro.ui.more.settings

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.view.View
import androidx.core.os.bundleOf
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.work.Prefs

class SettingsClickListener(
    private val where: SettingsFragment,
    private val action: Int,
    ) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            PRIMARY_ACTION   -> {
                with(where) {
                    // The new state is the opposite of the stored flag, which defaults to false,
                    // so the first tap yields true.
                    val isActivated = !Prefs.preferences.getBoolean("auto_upload", false)
                    if (isActivated) {
                        requestMediaPermissions { SettingsFragment.applyAutoUploadState(this, true) }
                    } else {
                        with(where) { SettingsFragment.applyAutoUploadState(this, false) }
                    }
                    // Logged straight away with the requested state, outside the permission
                    // callback.
                    AnalyticsTracker.logEvent(
                        bundleOf(
                            "Enabled" to CommonUtils.boolToString(isActivated),
                        ),
                        "settings_autoupload_switch",
                    )
                }
            }
            else -> {
                where.activity?.let { activity ->
                    LangSelectorSheet().show(activity.supportFragmentManager, "LangSelectorSheet")
                }
            }
        }
    }
    companion object {
        const val PRIMARY_ACTION = 0
        const val SECONDARY_ACTION = 1
    }
}
