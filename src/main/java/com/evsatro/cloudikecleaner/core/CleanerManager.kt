/*
 * Declares how clients reach the cleaners. prepareToWork sets up the connection settings, and
 * isPreparedToWork reports whether that worked. getCleaner returns a cleaner by type, and
 * handleLogout ends the session.
 */
package com.evsatro.cloudikecleaner.core

import android.annotation.SuppressLint

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher
import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope

@SuppressLint("StaticFieldLeak")
interface CleanerManager {

    val scope: CoroutineScope

    val launcher: CleanerLauncher

    fun isPreparedToWork(): Boolean

    suspend fun handleLogout()

    /**
     * In CleanerManagerImpl, failures are caught and logged rather than thrown, so callers must
     * check isPreparedToWork afterwards; the pinning, socket factory and trust manager arguments
     * may stay null.
     */
    suspend fun prepareToWork(
        clientId: String,
        baseUrl: String,
        userProfileId: String,
        userAgent: String,
        certificatePinningConfigs: List<CertificatePinningConfig>? = null,
        sslSocketFactory: SSLSocketFactory? = null,
        trustManager: X509TrustManager? = null,
    )

    fun getCleaner(type: CleanerType): Cleaner
}
