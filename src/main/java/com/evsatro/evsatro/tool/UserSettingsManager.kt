/*
 * Fetches account, tenant and provisioner settings over the REST API and writes selected values
 * into shared preferences for the rest of the app to read. Each suspend function returns early
 * without a request when its token or id is missing, and hands any failure to
 * App.onOperationFailed with silent set to true instead of throwing. tryToFetchLinks stores the
 * provisioner base URL that tryToFetchProvisionerUserSettings reads, so running it first makes the
 * provisioner call use the server-given address instead of the default. Settings absent from a
 * response leave the previously stored preference values untouched.
 */
package com.evsatro.evsatro.tool

import com.evsatro.evsatro.App
import com.evsatro.evsatro.rest.getRestApi
import com.evsatro.evsatro.work.Prefs
import com.google.gson.Gson
import retrofit2.HttpException
import runtime.AppRuntime

object UserSettingsManager {

    private const val TAG = "UserSettingsManager"

    suspend fun tryToFetchUserSettings(accessToken: String?, tenantId: Long?) {
        // A null or blank token, or a null tenant, skips the request entirely, so stored
        // preferences keep their earlier values.
        if (accessToken.isNullOrBlank() || tenantId == null) return

        try {
            val json = getRestApi().getSettingsValues(accessToken, tenantId.toString())

            // find takes the first setting with this path; when none matches, let is skipped and
            // the preference is not written.
            json.embedded.settings.find { setting -> setting.path == "photos.duplicates" }?.let { setting ->
                val enable = setting.value.enabled
                Prefs.preferences.edit().putBoolean("enable_search_similar_photos", enable).apply()
            }

            json.embedded.settings.find { setting -> setting.path == "user_sharing" }?.let { setting ->
                val enable = setting.value.enabled
                Prefs.preferences.edit().putBoolean("enable_public_links", enable).apply()

                val types = setting.value.accessTypes
                // Preferences cannot hold a list, so the access types are saved as a JSON string
                // that readers must parse back.
                val json = Gson().toJson(types)
                Prefs.preferences.edit().putString("public_links_access_types", json).apply()
            }

            json.embedded.settings.find { setting -> setting.path == "user_cloud_import" }?.let { setting ->
                val enableDropbox = setting.value.enableDropbox
                Prefs.preferences.edit().putBoolean("enable_dropbox_import", enableDropbox).apply()

                val enableGDrive = setting.value.enableGDrive
                Prefs.preferences.edit().putBoolean("enable_google_import", enableGDrive).apply()
            }

        } catch (e: Throwable) {
            App.onOperationFailed(e, "getUserSettings", silent = true)
        }
    }

    suspend fun tryToFetchUserInfo(accessToken: String?, tenantId: Long?) {
        if (accessToken.isNullOrBlank() || tenantId == null) return

        try {
            val json = getRestApi().getUserInfo(accessToken, tenantId.toString())
            logVerbose(TAG, "pFactor = ${json.pFactor} lang = ${json.lang} tenantName = ${json.tenantName}")
            // Only a pFactor of exactly 1 counts as paid; 0, 2 or any other value stores false.
            val isPaid = json.pFactor == 1
            Prefs.preferences.edit().putBoolean("user_is_paid", isPaid).apply()
            Prefs.preferences.edit().putString("profile_tenant_name", json.tenantName).apply()

            // A non-blank language goes through App.applyLanguage with updateProfile set to false;
            // a null or blank value is only passed to Prefs.setLanguage.
            if (!json.lang.isNullOrBlank()) {
                App.applyLanguage(json.lang, updateProfile = false, silent = true)
            } else {
                Prefs.setLanguage(json.lang)
            }
        } catch (e: Throwable) {
            App.onOperationFailed(e, "getUserInfo", silent = true)
        }
    }

    suspend fun tryToFetchProvisionerUserSettings(accessToken: String?, provId: Long?) {
        if (accessToken.isNullOrBlank() || provId == null) return

        try {
            val defProvUrl = AppRuntime.getBaseUrl() + "/provisioning-api"
            // Without a stored provisioner URL the base URL plus /provisioning-api is used; for
            // provId 42 the request then goes to that address followed by
            // /0/users/42/settings_values.
            val provUrl = Prefs.preferences.getString("provisioner_base_url", defProvUrl)!!
            val provUrlFull = "$provUrl/0/users/$provId/settings_values"

            val json = getRestApi().fetchUserSettings(accessToken, provUrlFull)
            json.embedded.settings.find { setting -> setting.path == "subscriptions.android_subscriptions" }
                ?.let { setting ->
                    val enable = setting.value.enabled
                    Prefs.preferences.edit().putBoolean("subscriptions_enabled", enable).apply()
                    val authByCookie = setting.value.authByCookie
                    Prefs.preferences.edit().putBoolean("subscriptions_auth_by_cookie", authByCookie).apply()
                    Prefs.preferences.edit().putString("subscriptions_url", setting.value.subscriptionsUrl).apply()

                    // Any displayFrequency other than the three listed strings, including null,
                    // maps to NEVER.
                    val showFreq = when (setting.value.displayFrequency) {
                        "login" -> ShowSubsFreq.LOGIN
                        "daily" -> ShowSubsFreq.DAILY
                        "always" -> ShowSubsFreq.ALWAYS
                        else -> ShowSubsFreq.NEVER
                    }
                    // The enum ordinal is stored, so reordering ShowSubsFreq changes what already
                    // saved values mean.
                    Prefs.preferences.edit().putInt("subscriptions_freq", showFreq.ordinal).apply()

                    logVerbose(TAG, "provUserSettings = $setting")
                }

        } catch (e: Throwable) {
            // Server rejected the request: turn subscriptions off
            if (e is HttpException) {
                // Only an HttpException clears the subscription flags; other failures, such as a
                // dropped connection, keep the last stored values.
                Prefs.preferences.edit().putBoolean("subscriptions_enabled", false).apply()
                Prefs.preferences.edit().putString("subscriptions_url", null).apply()
            }
            App.onOperationFailed(e, "getProvisionerUserSettings", silent = true)
        }
    }

    suspend fun tryToFetchLinks() {
        try {
            val json = getRestApi().getLinks()

            // A link is stored only when both the link object and its href are present; otherwise
            // the old preference remains.
            json.links.provisioner?.let {
                it.href?.let { href ->
                    Prefs.preferences.edit().putString("provisioner_base_url", href).apply()
                    logVerbose(TAG, "provisionerBaseUrl = $href")
                }
            }

            json.links.clpOtpTokens?.let {
                it.href?.let { href ->
                    Prefs.preferences.edit().putString("clp_otp_tokens_url", href).apply()
                    logVerbose(TAG, "clpOtpTokensUrl = $href")
                }
            }

        } catch (e: Throwable) {
            // Failures here leave provisioner_base_url unchanged, so the provisioner fetch keeps
            // using the stored or default URL.
            App.onOperationFailed(e, "getLinks", silent = true)
        }
    }

}
