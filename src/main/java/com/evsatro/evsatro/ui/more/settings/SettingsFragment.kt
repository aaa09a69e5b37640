/*
 * Builds the settings screen: it seeds switches and row visibility from Prefs, attaches click
 * listeners to each row, and checks the PIN and biometric rows again on every resume. Auto-upload
 * state lives in shared preference keys: "auto_upload" is the master flag, "auto_upload_video" the
 * video flag, and "auto_upload_wifi" the inverse of cellular upload. The companion's
 * applyAutoUploadState is the single place that writes the master flag and syncs the dependent
 * rows; SettingsClickListener calls it after the permission request. The view model is created but
 * its state is not read here.
 */
package com.evsatro.evsatro.ui.more.settings

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import com.evsatro.evsatro.notifications.backup.BackupNotificationReceiver
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.getLanguageName
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import app.connection.ConnectionManager
import app.ui.shared.PinActivityContract
import dagger.hilt.android.AndroidEntryPoint
import settings.SettingsClickListener as SettingsActionListener
import settings.SettingsNavListener
import settings.SettingsSwitchListener
import androidx.biometric.BiometricManager

@AndroidEntryPoint
class SettingsFragment : Hilt_SettingsFragment() {
    private val viewModel: SettingsFragmentVM by viewModels()
    override val toolbarLayoutRes: Int
        get() = R.layout.toolbar_title_back
    override val stubLayoutRes: Int
        get() = R.layout.fragment_more_settings
    /**
     * The permission-denied toast is handed to the superclass through this override, and the
     * superclass decides when it runs.
     */
    override val onResumeAction: (() -> Unit)? get() = onPermDenied

    /**
     * The app name is passed as the format argument of the storage-permission message.
     */
    private val onPermDenied: () -> Unit = {
        Toasts.showError(
            requireActivity(),
            String.format(
                getString(R.string.l_common_permissionToStorage),
                getString(R.string.app__name),
            ),
        )
    }
    override val showsBackButton: Boolean?
        get() = false

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)
            ?.text = getString(R.string.a_common_settings)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            // requireActivity throws when the fragment is detached, so a late click after removal
            // is ignored.
            if (isAdded) requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Results arrive under "reserve_phone_request". A missing "reserve_phone_is_update_mode"
        // reads as false and shows the "added" message, and a missing value leaves the text null.
        setFragmentResultListener("reserve_phone_request") { _, bundle ->
            requireView().findViewById<AppCompatTextView>(R.id.reserve_phone)
                .text = bundle.getString("reserve_phone_value")

            val isUpdateMode = bundle.getBoolean("reserve_phone_is_update_mode")
            Toasts.showSuccess(
                requireActivity(),
                getString(
                    if (isUpdateMode) R.string.l_notification_backupNumberChanged
                    else R.string.l_notification_backupNumberAdded
                )
            )
        }
        // The listeners pick their action from the index passed with the fragment
        view.findViewById<LinearLayoutCompat>(R.id.layoutAutoUpload).setOnClickListener(
            SettingsClickListener(where = this, action = SettingsClickListener.PRIMARY_ACTION)
        )
        // The imported listener types get index 0 on the auto-upload sub-rows, index 1 on the PIN
        // and biometric rows and index 2 on the theme row.
        view.findViewById<LinearLayoutCompat>(R.id.layoutAutoUploadVideo).setOnClickListener(
            SettingsActionListener(this, 0)
        )
        view.findViewById<LinearLayoutCompat>(R.id.layoutAutoUploadCellular).setOnClickListener(
            SettingsSwitchListener(this, 0)
        )
        view.findViewById<LinearLayoutCompat>(R.id.layoutAutoUploadFolders).setOnClickListener(
            SettingsNavListener(this, 0)
        )

        val prefs = Prefs.preferences
        val autoUpload = prefs.getBoolean("auto_upload", false)
        view.findViewById<SwitchCompat>(R.id.switchAutoUpload).isChecked = autoUpload
        // Shown checked only when both the video flag and the master flag are true. With
        // auto_upload_video=true and auto_upload=false it appears unchecked, but the stored video
        // flag is kept.
        view.findViewById<SwitchCompat>(R.id.switchAutoUploadVideo).isChecked =
            prefs.getBoolean("auto_upload_video", false) && autoUpload
        // Cellular is stored inverted: auto_upload_wifi=false together with auto_upload=true shows
        // the switch checked.
        view.findViewById<SwitchCompat>(R.id.switchAutoUploadCellular).isChecked =
            !prefs.getBoolean("auto_upload_wifi", false) && autoUpload
        // With the master flag off, the two dependent rows are disabled, so their listeners get no
        // clicks.
        view.findViewById<LinearLayoutCompat>(R.id.layoutAutoUploadVideo).isEnabled = autoUpload
        view.findViewById<LinearLayoutCompat>(R.id.layoutAutoUploadCellular).isEnabled = autoUpload

        // onResume recomputes these same views and also forces the biometric flag off when it is
        // not usable.
        val bioAvalaible = isBiometricAvailable()
        val pinSet = hasPinSet()
        view.findViewById<LinearLayoutCompat>(R.id.enable_biometric).setVisibleOrGone(bioAvalaible)
        view.findViewById<View>(R.id.biometric_divider).setVisibleOrGone(bioAvalaible)
        view.findViewById<LinearLayoutCompat>(R.id.change_pin).setVisibleOrGone(pinSet)
        view.findViewById<View>(R.id.change_divider).setVisibleOrGone(pinSet)
        view.findViewById<SwitchCompat>(R.id.switch_pin).isChecked = pinSet

        view.findViewById<SwitchCompat>(R.id.switch_biometric).isChecked = Prefs.isBiometricEnabled()
        view.findViewById<LinearLayoutCompat>(R.id.enable_pin)
            .setOnClickListener(SettingsActionListener(this, 1))
        view.findViewById<LinearLayoutCompat>(R.id.enable_biometric)
            .setOnClickListener(SettingsSwitchListener(this, 1))
        view.findViewById<LinearLayoutCompat>(R.id.change_pin)
            .setOnClickListener(SettingsNavListener(this, 1))

        // The language title, row and divider appear only when the stored language is non-null and
        // non-blank, and all three read Prefs on their own.
        view.findViewById<AppCompatTextView>(R.id.language_title).setVisibleOrGone(
            !Prefs.getLanguage().isNullOrBlank()
        )
        view.findViewById<LinearLayoutCompat>(R.id.change_language).setVisibleOrGone(
            !Prefs.getLanguage().isNullOrBlank()
        )
        view.findViewById<View>(R.id.language_divider).setVisibleOrGone(
            !Prefs.getLanguage().isNullOrBlank()
        )

        requireView().findViewById<AppCompatTextView>(R.id.language_txt).text = getLanguageName(Prefs.getLanguage())
        requireView().findViewById<LinearLayoutCompat>(R.id.change_language).setOnClickListener(
            SettingsClickListener(where = this, action = SettingsClickListener.SECONDARY_ACTION)
        )

        requireView().findViewById<LinearLayoutCompat>(R.id.color_theme).setOnClickListener(
            SettingsActionListener(this, 2)
        )
        val darkThemeEnabled = prefs.getBoolean("dark_theme_enabled", false)
        // The automatic flag takes priority: with automatic=true and dark_theme_enabled=true the
        // label still says auto.
        requireView().findViewById<AppCompatTextView>(R.id.color_theme_label).text = getString(
            if (Prefs.isAutomaticThemeEnabled) R.string.l_settings_colorTheme_auto
            else if (darkThemeEnabled) R.string.l_settings_colorTheme_dark
            else R.string.l_settings_colorTheme_light
        )
    }

    override fun onResume() {
        super.onResume()
        // The biometric flag is cleared when there is no PIN or no usable biometric. The two
        // checks are independent, so either one alone turns it off.
        if (!hasPinSet()) Prefs.setBiometricEnabled(false)
        if (!isBiometricAvailable()) Prefs.setBiometricEnabled(false)

        // This runs on every resume, so changes made on the PIN screen or in system settings show
        // up when the user returns.
        requireView().findViewById<LinearLayoutCompat>(R.id.enable_biometric)
            .setVisibleOrGone(isBiometricAvailable())
        requireView().findViewById<View>(R.id.biometric_divider)
            .setVisibleOrGone(isBiometricAvailable())
        requireView().findViewById<SwitchCompat>(R.id.switch_biometric)
            .isChecked = Prefs.isBiometricEnabled()

        val pinSet = hasPinSet()
        requireView().findViewById<SwitchCompat>(R.id.switch_pin).isChecked = pinSet
        requireView().findViewById<LinearLayoutCompat>(R.id.change_pin).setVisibleOrGone(pinSet)
        requireView().findViewById<View>(R.id.change_divider).setVisibleOrGone(pinSet)
    }

    /**
     * Only BIOMETRIC_SUCCESS counts. Missing hardware, no enrolled biometrics or any other status
     * code gives false.
     */
    fun isBiometricAvailable() = BiometricManager.from(requireActivity())
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Cellular upload is persisted as the inverted "auto_upload_wifi" key: isEnabled=true writes
     * wifi=false. The analytics user property records the non-inverted value.
     */
    fun setCellularUploadEnabled(isEnabled: Boolean) {
        requireView().findViewById<SwitchCompat>(R.id.switchAutoUploadCellular).isChecked = isEnabled
        Prefs.preferences.edit { putBoolean("auto_upload_wifi", !isEnabled) }
        AnalyticsTracker.setUserProperty(
            "s_aupl_3g",
            CommonUtils.boolToString(isEnabled)
        )
    }

    fun setVideoUploadEnabled(isEnabled: Boolean) {
        requireView().findViewById<SwitchCompat>(R.id.switchAutoUploadVideo).isChecked = isEnabled
        // core-ktx edit with default arguments applies asynchronously rather than committing.
        Prefs.preferences.edit { putBoolean("auto_upload_video", isEnabled) }
        AnalyticsTracker.setUserProperty(
            "s_aupl_video",
            CommonUtils.boolToString(isEnabled)
        )
    }

    companion object {

        /**
         * It sits in the companion and takes the fragment explicitly, so the click listener can
         * call it from its permission callback. Trace: turning off writes auto_upload_wifi=true
         * and auto_upload_video=false. Turning back on restores the cellular switch from that key,
         * so it shows unchecked, and leaves the video switch unchecked.
         */
        fun applyAutoUploadState(where: SettingsFragment, isChecked: Boolean) =
            with(where) {
                Prefs.isAutouploadEnabled = isChecked
                if (isChecked) {
                    PhotosHelper.activatePersonalUpload()
                    // Only the cellular switch is resynced on enable; the video switch keeps its
                    // current checked state.
                    requireView().findViewById<SwitchCompat>(R.id.switchAutoUploadCellular).isChecked =
                        !Prefs.preferences.getBoolean("auto_upload_wifi", false)

                    // Cancels the scheduled backup notification alarm
                    val context = ConnectionManager.appContext
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
                    val alarmIntent = Intent(context, BackupNotificationReceiver::class.java)
                    // cancel matches only a PendingIntent with the same component and request code
                    // 0. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context, 0, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // If the system service lookup returns null, cancelling is skipped.
                    alarmManager?.cancel(pendingIntent)
                } else {
                    setCellularUploadEnabled(false)
                    setVideoUploadEnabled(false)
                }
                requireView().findViewById<LinearLayoutCompat>(R.id.layoutAutoUploadVideo).isEnabled = isChecked
                requireView().findViewById<LinearLayoutCompat>(R.id.layoutAutoUploadCellular).isEnabled = isChecked
                requireView().findViewById<SwitchCompat>(R.id.switchAutoUpload).isChecked = isChecked
                // Runs last in both branches, after the preference writes above.
                PhotosHelper.updateUploadConfiguration()
            }

        /**
         * A null or blank stored PIN counts as no PIN.
         */
        fun hasPinSet() = !Prefs.getPinCode().isNullOrBlank()
    }

    /**
     * Created as a property initializer because the Activity Result API requires registration
     * before the fragment reaches STARTED. It launches PinActivityContract and ignores the
     * returned value.
     */
    val storagePermissionLauncher = registerForActivityResult(
        PinActivityContract(),
    ) { _ ->
        // Whatever the result, the PIN screen is no longer showing.
        (activity as NavActivity).pinShowing = false
    }
}
