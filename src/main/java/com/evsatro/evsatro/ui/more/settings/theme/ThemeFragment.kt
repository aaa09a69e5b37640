/*
 * Shows a light/dark theme picker. When the view is ready, two checkbox images are set from the
 * current dark-theme state. The automatic-theme row is shown only on Android 10 (API 29) and
 * above. Listeners that hold this fragment are attached to the images, the checkboxes, the
 * automatic row and the toolbar back button. setLightTheme and setDarkTheme each read the
 * "dark_theme_enabled" preference and act only in one state of it: they clear
 * "auth_theme_enabled", untick the automatic switch, log a "theme_color_switch" event and apply a
 * night mode through AppRuntime. Prefs is the state shared by onViewReady and the two theme
 * methods.
 */
package com.evsatro.evsatro.ui.more.settings.theme

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import app.callbacks.ClickHandler
import com.evsatro.evsatro.analytics.AnalyticsTracker
import runtime.AppRuntime
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.evsatro.ui.utils.isDarkTheme
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import theme.AutomaticThemeClickListener
import theme.ThemeClickListener

class ThemeFragment : BaseFragment() {

    override val toolbarLayoutRes = R.layout.toolbar_title_back
    override val stubLayoutRes = R.layout.fragment_more_theme

    override val navStateFlag: Boolean? get() = false

    //<editor-fold desc="Lifecycle">
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // The two checkboxes always show opposite states. In dark theme the light checkbox is
        // unselected and the dark one is selected; otherwise it is the reverse.
        requireView().findViewById<AppCompatImageView>(R.id.light_checkbox).setImageResource(
            if (appContext.isDarkTheme()) R.drawable.ic_round_checkbox_unselected
            else R.drawable.ic_round_checkbox_selected
        )
        requireView().findViewById<AppCompatImageView>(R.id.dark_checkbox).setImageResource(
            if (appContext.isDarkTheme()) R.drawable.ic_round_checkbox_selected
            else R.drawable.ic_round_checkbox_unselected
        )

        // The automatic row and its divider are visible only from API 29 (Q). Below that they are
        // gone, and the switch is left unset with no listener on the row.
        requireView().findViewById<LinearLayoutCompat>(R.id.automatic_layout).setVisibleOrGone(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        requireView().findViewById<View>(R.id.theme_divider).setVisibleOrGone(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            val automaticSwitch = requireView().findViewById<SwitchCompat>(R.id.automatic_switch)
            // The switch mirrors the stored automatic-theme flag each time the view is built.
            automaticSwitch.isChecked = Prefs.isAutomaticThemeEnabled
            requireView().findViewById<LinearLayoutCompat>(R.id.automatic_layout).setOnClickListener(AutomaticThemeClickListener(this, 0))
        }
        //======== CLICKS =======
        requireView().findViewById<AppCompatImageView>(R.id.light_img).setOnClickListener(ClickHandler(this, 16))
        requireView().findViewById<AppCompatImageView>(R.id.light_checkbox).setOnClickListener(FragmentClickListener(16, this))
        requireView().findViewById<AppCompatImageView>(R.id.dark_img).setOnClickListener(ThemeClickListener(this, 1))
        requireView().findViewById<AppCompatImageView>(R.id.dark_checkbox).setOnClickListener(AutomaticThemeClickListener(this, 1))
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
    //</editor-fold>

    //<editor-fold desc="Inner">
    // Switches to night mode when the dark theme is not enabled yet.
    fun setLightTheme() {
        // The body runs only when "dark_theme_enabled" is false or missing, because the default
        // passed is false. When the stored value is true, the call does nothing at all.
        val prefs = Prefs.preferences
        if (!prefs.getBoolean("dark_theme_enabled", false)) {
            // apply() writes asynchronously, so the value may not yet be on disk when the theme is
            // applied a few lines below.
            prefs.edit().putBoolean("auth_theme_enabled", false).apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // view is nullable here. If the fragment's view is already gone, only the switch
                // update is skipped and the rest still runs.
                val automaticSwitch = view?.findViewById<SwitchCompat>(R.id.automatic_switch)
                automaticSwitch?.isChecked = false
            }
            // This path logs Enabled = "1"; setDarkTheme logs "0" under the same event name.
            AnalyticsTracker.logEvent(
                bundleOf("Enabled" to "1"),
                "theme_color_switch"
            )
            // requireActivity() throws IllegalStateException if the fragment is not attached when
            // this is called.
            AppRuntime.applyTheme(requireActivity(), AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    // Switches back to day mode when the dark theme is enabled.
    fun setDarkTheme() {
        val prefs = Prefs.preferences
        // This is the opposite guard to setLightTheme: it runs only when "dark_theme_enabled" is
        // stored as true, so with no stored value nothing happens.
        if (prefs.getBoolean("dark_theme_enabled", false)) {
            prefs.edit().putBoolean("auth_theme_enabled", false).apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val automaticSwitch = view?.findViewById<SwitchCompat>(R.id.automatic_switch)
                automaticSwitch?.isChecked = false
            }
            AnalyticsTracker.logEvent(
                bundleOf("Enabled" to "0"),
                "theme_color_switch"
            )
            // Applies day mode, the reverse of the MODE_NIGHT_YES used in setLightTheme.
            AppRuntime.applyTheme(requireActivity(), AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Toolbar">
    override fun onToolbarReady(toolbar: MaterialToolbar) {
        // Both toolbar lookups use ?., so a toolbar layout without a title or back view is skipped
        // silently instead of failing.
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.apply {
            text = getString(R.string.l_settings_colorTheme)
        }
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(ThemeClickListener(this, 0))
    }
    //</editor-fold>

}
