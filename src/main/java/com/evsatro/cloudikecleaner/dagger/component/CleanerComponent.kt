/*
 * Builds the Dagger graph for cleaning from a caller-supplied SupportModule plus four modules that
 * need no arguments. It exposes the launcher, the multibound cleaner set, the condition manager,
 * the logger and the work scope to dependent components. Because the component carries
 * CleanerScope, every binding scoped that way is created once per component instance. Two create
 * calls therefore yield two fully separate graphs, each with its own HTTP client, cleaners and
 * coroutine scope.
 */
package com.evsatro.cloudikecleaner.dagger.component

import android.content.Context
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher
import com.evsatro.cloudikecleaner.dagger.CleanerScope
import com.evsatro.cloudikecleaner.dagger.module.FeatureModule
import com.evsatro.cloudikecleaner.dagger.module.PhotoCleanerModule
import com.evsatro.cloudikecleaner.dagger.module.RepositoryModule
import com.evsatro.cloudikecleaner.dagger.module.SupportModule
import com.evsatro.cloudikecleaner.dagger.module.ToolModule
import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import dagger.Component
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope

@Component(modules = [FeatureModule::class, PhotoCleanerModule::class, RepositoryModule::class, SupportModule::class, ToolModule::class])
@CleanerScope
interface CleanerComponent {
    fun provideCleanerLauncher(): CleanerLauncher
    /**
     * Collects every Cleaner contributed with IntoSet; JvmSuppressWildcards keeps the Java
     * signature as Set<Cleaner> so that Dagger matches the multibinding key.
     */
    fun provideCleanerSet(): Set<@JvmSuppressWildcards Cleaner>
    fun provideConditionManger(): ConditionManager
    fun provideLoggerWrapper(): LoggerWrapper
    fun provideWorkCoroutineScope(): CoroutineScope

    companion object {
        fun create(
            context: Context,
            token: String,
            userProfileId: String,
            baseUrl: String,
            userAgent: String,
            certificatePinningConfigList: List<CertificatePinningConfig>? = null,
            sslSocketFactory: SSLSocketFactory? = null,
            sslTrustManager: X509TrustManager? = null
        ): CleanerComponent {
            // Arguments follow SupportModule's constructor order (token, baseUrl, userProfileId,
            // userAgent, factory, trust manager, pins), which differs from this method's own
            // parameter order, so the positions must stay in step if either signature changes.
            val supportModule = SupportModule(
                context,
                token,
                baseUrl,
                userProfileId,
                userAgent,
                sslSocketFactory,
                sslTrustManager,
                certificatePinningConfigList
            )

            // Only supportModule needs setting, because the other modules have no constructor
            // arguments and Dagger creates them itself.
            return DaggerCleanerComponent.builder()
                .supportModule(supportModule)
                .build()
        }
    }
}
