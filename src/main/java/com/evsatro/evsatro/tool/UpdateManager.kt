/*
 * Decides whether the installed app version is too old by comparing it with a blocking version and
 * a current version that the server reports and that are cached in Prefs. checkForUpdate runs a
 * check against the cached values, refreshes them from the server, then checks again. The two
 * flags persist between calls and stop each lock callback from firing more than once. The hard
 * check always takes priority over the soft one.
 */
package com.evsatro.evsatro.tool

import androidx.annotation.Keep
import com.evsatro.evsatro.App
import com.evsatro.evsatro.work.Prefs
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import network.HttpLogger
import runtime.AppRuntime
import version.AppVersion
import kotlin.coroutines.coroutineContext

object UpdateManager {

    /**
     * Reset at the start of each checkForUpdate and set when the hard callback fires. While true,
     * the soft check is skipped.
     */
    var hardLockInvoked = false
    /**
     * checkForUpdate does not reset this flag, so once the soft callback has fired it is not
     * offered again by later checks in the same process.
     */
    var softLockInvoked = false

    /**
     * Built on first use from a builder derived from the shared client, so the BASIC logging
     * interceptor is added only to this API's client.
     */
    private val updateRestApi by lazy {
        val client = ApiClient.client
        val builder = client.newBuilder()

        val logging = HttpLoggingInterceptor(HttpLogger())
        logging.level = HttpLoggingInterceptor.Level.BASIC
        builder.addInterceptor(logging)

        Retrofit.Builder()
            .baseUrl(AppRuntime.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .client(builder.build())
            .build()
            .create(UpdateApi::class.java)
    }
    /**
     * Read once from the installed package's versionName and reused on every comparison.
     */
    private val localVersion: AppVersion by lazy {
        AppVersion(
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        )
    }

    private suspend fun checkVersions(onHardLock: (() -> Unit)?, onSoftLock: (() -> Unit)?) {
        // Stops silently if the calling coroutine has already been cancelled.
        coroutineContext.isActive || return
        // Hard check
        if (!hardLockInvoked) {
            // Example: local 1.2 and block_version 1.3 fire the hard callback, while block_version
            // 1.1 falls through to the soft check against actual_version.
            if (!Prefs.preferences.getString("block_version", null).isNullOrEmpty()) {
                AppVersion(
                    Prefs.preferences.getString("block_version", null)
                ).let { version ->
                    if (localVersion < version) {
                        if (onHardLock != null) {
                            logVerbose(tag = TAG, message = "Hard lock invoked")
                            hardLockInvoked = true
                            withContext(Dispatchers.Main) { onHardLock.invoke() }
                        }
                        // The method returns even when no callback was given, so an outdated app
                        // never reaches the soft check.
                        return
                    }
                }
            }
        }
        // Soft check
        if (!softLockInvoked && !hardLockInvoked) {
            if (!Prefs.preferences.getString("actual_version", null).isNullOrEmpty()) {
                AppVersion(
                    Prefs.preferences.getString("actual_version", null)
                ).let { version ->
                    if (localVersion < version) {
                        if (onSoftLock != null) {
                            logVerbose(tag = TAG, message = "Soft lock invoked")
                            softLockInvoked = true
                            withContext(Dispatchers.Main) { onSoftLock.invoke() }
                        }
                        return
                    }
                }
            }
        }
        // Reached only when neither callback ran on this pass, and it logs why.
        if (hardLockInvoked) {
            logVerbose(tag = TAG, message = "Hard lock is already invoked")
        } else if (softLockInvoked) {
            logVerbose(tag = TAG, message = "Soft lock is already invoked")
        } else {
            logVerbose(
                tag = TAG,
                message = "local: ${localVersion.value}" +
                        " hard: ${Prefs.preferences.getString("block_version", null)}, " +
                        "soft: ${Prefs.preferences.getString("actual_version", null)}"
            )
        }
    }

    private suspend fun fetchActualAndBlockVersions() {
        // On failure, the previously cached versions stay in Prefs and the error is reported
        // silently.
        updateRestApi.runCatching {
            val resp = fetchVersion()
            Prefs.preferences.edit().putString(
                "actual_version",
                resp.currentVersion
            ).apply()
            Prefs.preferences.edit().putString(
                "block_version",
                resp.minimalVersion
            ).apply()
        }.onFailure { e ->
            App.onOperationFailed(e, "fetchActualAndBlockVersions", silent = true)
        }
    }

    private const val TAG = "UpdateManager"

    /**
     * The first check uses the cached values so a lock can appear without the network. The second
     * check uses the fresh values, and the flags keep it from repeating a callback.
     */
    suspend fun checkForUpdate(onHardLock: (() -> Unit)?, onSoftLock: (() -> Unit)?) = withContext(Dispatchers.IO) {
        hardLockInvoked = false
        checkVersions(onHardLock, onSoftLock)
        fetchActualAndBlockVersions()
        checkVersions(onHardLock, onSoftLock)
    }

    interface UpdateApi {
        @GET("/api/2/soft/clients/android-client")
        suspend fun fetchVersion(): VersionResp
    }

    /**
     * Kept intact under shrinking so that Gson can still match these fields to the JSON keys.
     */
    @Keep
    data class VersionResp(
        @SerializedName("id") val id: String,
        @SerializedName("created") val createdAt: String,
        @SerializedName("updated") val updatedAt: String,
        @SerializedName("type") val type: String,
        @SerializedName("current_version") val currentVersion: String,
        @SerializedName("download_link") val downloadLink: String,
        @SerializedName("minimal_version") val minimalVersion: String
    )
}
