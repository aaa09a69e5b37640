package com.evsatro.evsatro.work

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.evsatro.evsatro.tool.ShowSubsFreq

/**
 * The app's own settings and session, kept in the default shared preferences. BaseApplication
 * opens them before anything else runs; the keys are the ones the screens and managers read
 * directly.
 */
object Prefs {
    @JvmStatic
    lateinit var preferences: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /** The session token sent as Mountbit-Auth; null while signed out. */
    @JvmStatic
    fun getToken(): String? = preferences.getString("auth_token", null)

    @JvmStatic
    fun setToken(token: String?) {
        preferences.edit().putString("auth_token", token).apply()
    }

    /** The user id of the signed-in account, stored by AccountProfile.refreshProfile. */
    @JvmStatic
    fun getUserId(): Long? =
        preferences.getLong("profile_user_id", -1L).takeIf { it > 0 }

    @JvmStatic
    fun setFamilyUserId(familyUserId: Long?) {
        if (familyUserId != null) {
            preferences.edit().putLong("profile_family_user_id", familyUserId).apply()
        } else {
            preferences.edit().remove("profile_family_user_id").apply()
        }
    }

    @JvmStatic
    fun getLanguage(): String? = preferences.getString("language", null)

    @JvmStatic
    fun setLanguage(language: String?) {
        preferences.edit().putString("language", language).apply()
    }

    /** The PIN that locks the app; null or blank when none is set. */
    @JvmStatic
    fun getPinCode(): String? = preferences.getString("pin_code", null)

    @JvmStatic
    fun setPinCode(pin: String?) {
        preferences.edit().putString("pin_code", pin).apply()
    }

    /** The tab shown last (NavActivity's index: 1 photos ... 5 more), 0 before any. */
    @JvmStatic
    fun getLastOpenedFragment(): Int = preferences.getInt("last_opened_fragment", 0)

    @JvmStatic
    fun getShowSubsFreq(): ShowSubsFreq =
        ShowSubsFreq.values()[preferences.getInt("subscriptions_freq", ShowSubsFreq.NEVER.ordinal)]

    /** Whether the photos tab's first-run wizard was shown; reset to false on a signed-out start. */
    @JvmStatic
    var wizardPhotosShown: Boolean
        get() = preferences.getBoolean("wizard_photos_shown", true)
        set(value) = preferences.edit().putBoolean("wizard_photos_shown", value).apply()

    /** Whether the files tab's first-run wizard was shown, read as "wizard_files_shown". */
    @JvmStatic
    fun setFilesWizardShown(shown: Boolean) {
        preferences.edit().putBoolean("wizard_files_shown", shown).apply()
    }

    /** This install's client id; a new one is made on each signed-out start. */
    @JvmStatic
    fun getClientId(): String? = preferences.getString("client_id", null)

    @JvmStatic
    fun setClientId(clientId: String?) {
        preferences.edit().putString("client_id", clientId).apply()
    }

    /** Whether sharing by link is on for the account (backend setting user_sharing). */
    @JvmStatic
    fun isPublicLinksEnabled(): Boolean = preferences.getBoolean("enable_public_links", false)

    /** The link access types the backend allows ("all", "password", "collaborators"). */
    @JvmStatic
    val shareTypes: List<String>
        get() = preferences.getString("public_links_access_types", null)
            ?.let { Gson().fromJson(it, Array<String>::class.java)?.toList() }
            ?: emptyList()

    /** Import from Dropbox or Google Drive, as the backend setting user_cloud_import allows. */
    @JvmStatic
    val enableDropboxImport: Boolean
        get() = preferences.getBoolean("enable_dropbox_import", false)

    @JvmStatic
    val enableGoogleImport: Boolean
        get() = preferences.getBoolean("enable_google_import", false)

    /** Whether the More tab's import banner was shown and closed. */
    @JvmStatic
    var importBannerIsShown: Boolean
        get() = preferences.getBoolean("import_banner_shown", false)
        set(value) = preferences.edit().putBoolean("import_banner_shown", value).apply()

    /** Whether the More tab still shows the PIN suggestion banner; it is closed once. */
    @JvmStatic
    var isSecurityShowBanner: Boolean
        get() = preferences.getBoolean("security_show_banner", true)
        set(value) = preferences.edit().putBoolean("security_show_banner", value).apply()

    /** Whether the PIN screen also accepts the fingerprint. */
    @JvmStatic
    fun isBiometricEnabled(): Boolean = preferences.getBoolean("biometric_enabled", false)

    @JvmStatic
    fun setBiometricEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("biometric_enabled", enabled).apply()
    }

    /** Whether the colour theme follows the system, written by the theme screen. */
    @JvmStatic
    val isAutomaticThemeEnabled: Boolean
        get() = preferences.getBoolean("auth_theme_enabled", false)

    /** The account's name and storage use, stored by AccountProfile; null before the first fetch. */
    @JvmStatic
    val name: String?
        get() = preferences.getString("profile_name", null)

    @JvmStatic
    val profileStorageSize: Long?
        get() = if (preferences.contains("profile_storage_size")) preferences.getLong("profile_storage_size", 0) else null

    @JvmStatic
    val profileStorageQuota: Long?
        get() = if (preferences.contains("profile_storage_quota")) preferences.getLong("profile_storage_quota", 0) else null

    /** Links from the backend's offers and settings; null until fetched. */
    @JvmStatic
    val extraInfoUrl: String?
        get() = preferences.getString("extra_info_url", null)

    @JvmStatic
    var termsAndConditionsUrl: String?
        get() = preferences.getString("terms_and_conditions_url", null)
        set(value) = preferences.edit().putString("terms_and_conditions_url", value).apply()

    /** Drops the session and everything stored for the account; now writes it before returning. */
    @JvmStatic
    fun clear(now: Boolean) {
        val editor = preferences.edit().clear()
        if (now) editor.commit() else editor.apply()
    }

    /** Automatic photo backup, switched in settings. */
    @JvmStatic
    var isAutouploadEnabled: Boolean
        get() = preferences.getBoolean("auto_upload", false)
        set(value) = preferences.edit().putBoolean("auto_upload", value).apply()

    /** Whether the photos wizard's automatic backup layer was left through its buttons. */
    @JvmStatic
    var isLayerAutouploadPreviewShown: Boolean
        get() = preferences.getBoolean("layer_autoupload_preview_shown", false)
        set(value) = preferences.edit().putBoolean("layer_autoupload_preview_shown", value).apply()
}
