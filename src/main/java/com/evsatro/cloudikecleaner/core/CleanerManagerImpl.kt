/*
 * Implements CleanerManager by filling its fields from a CleanerManagerComponent dependency graph.
 * The constructor injects a graph built with placeholder settings, so every field is set at once.
 * prepareToWork builds a second graph from the real settings and injects every field again. It
 * then sets the PREPARED_FOR_WORK condition that getCleaner checks and isPreparedToWork reports.
 * handleLogout cancels the scope's job, clears that condition and drops the graph.
 */
package com.evsatro.cloudikecleaner.core

import android.content.Context

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher
import com.evsatro.cloudikecleaner.dagger.component.CleanerManagerComponent
import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig
import com.evsatro.cloudikecleaner.tool.condition.Condition
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper

import javax.inject.Inject
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class CleanerManagerImpl(private val context: Context) : CleanerManager {

    companion object {
        private const val TAG = "CleanerManager"
    }

    @Inject
    override lateinit var scope: CoroutineScope
        internal set

    @Inject
    override lateinit var launcher: CleanerLauncher
        internal set

    /**
     * getCleaner returns the first element whose cleanerType matches, so if two cleaners share a
     * type, the set's iteration order decides which one is returned.
     */
    @Inject
    internal lateinit var cleaners: Set<@JvmSuppressWildcards Cleaner>

    @Inject
    internal lateinit var conditionManager: ConditionManager

    @Inject
    internal lateinit var logger: LoggerWrapper

    /**
     * Holds the most recently built graph; handleLogout sets it to null, but fields already
     * injected from it keep their values.
     */
    private var cleanerManagerComponent: CleanerManagerComponent? = null

    init {
        // Placeholder component until prepareToWork supplies the real settings
        val component = CleanerManagerComponent.create(context, "http://localhost", "", "", "", null, null, null)
        // Without this early injection, conditionManager and logger would still be unset when
        // isPreparedToWork or handleLogout run before prepareToWork, and reading them would throw
        // UninitializedPropertyAccessException.
        component.inject(this)
        cleanerManagerComponent = component
    }

    override fun getCleaner(type: CleanerType): Cleaner {
        conditionManager.check(Condition.PREPARED_FOR_WORK)
        // Throws when no injected cleaner reports the requested type, for example when a
        // CleanerBase subclass keeps the default CleanerType.UNKNOWN.
        return cleaners.find { it.cleanerType == type } ?: throw NoSuchElementException(
            "$type cleaner is not found!"
        )
    }

    override fun isPreparedToWork(): Boolean {
        return conditionManager[Condition.PREPARED_FOR_WORK]
    }

    override suspend fun handleLogout() {
        // Cancels the scope's Job and waits for its children to finish before the flag is cleared;
        // if the context has no Job, nothing is cancelled. A cancelled Job takes no new children,
        // so coroutines launched later on this same scope are cancelled at once.
        scope.coroutineContext[Job]?.apply {
            cancel(null)
            join()
        }
        conditionManager[Condition.PREPARED_FOR_WORK] = false
        cleanerManagerComponent = null
        logger.logI(TAG, "Logged out!")
    }

    override suspend fun prepareToWork(
        clientId: String,
        baseUrl: String,
        userProfileId: String,
        userAgent: String,
        certificatePinningConfigs: List<CertificatePinningConfig>?,
        sslSocketFactory: SSLSocketFactory?,
        trustManager: X509TrustManager?,
    ) {
        try {
            // Injection replaces every @Inject field, including scope and launcher, with objects
            // from the new graph, so references that callers took earlier still point at the old
            // objects.
            cleanerManagerComponent = CleanerManagerComponent.create(
                context = context,
                baseUrl = baseUrl,
                token = clientId,
                profileId = userProfileId,
                userAgent = userAgent,
                certificatePinningConfigList = certificatePinningConfigs, // Можно передать настройки для SSL Pinning
                sslSocketFactory = sslSocketFactory, // можно передать любые реализации для SSL
                sslTrustManager = trustManager
            ).also { it.inject(this@CleanerManagerImpl) }

            // This line runs only after create and inject have returned, so the flag is set only
            // when a new graph was built and injected without throwing.
            conditionManager[Condition.PREPARED_FOR_WORK] = true
            logger.logI(
                TAG,
                "Prepared to work!\n   baseUrl: $baseUrl\n   userAgent: $userAgent\n   userProfileId: $userProfileId\n "
            )

        } catch (e: Throwable) {
            // Errors are not rethrown; callers learn of the failure only through isPreparedToWork.
            conditionManager[Condition.PREPARED_FOR_WORK] = false
            logger.logE(TAG, "Fail when preparing to work!", e)
        }
    }
}
