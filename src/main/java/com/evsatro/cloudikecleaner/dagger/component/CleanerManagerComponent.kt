/*
 * Creates a manager-level component that depends on a freshly built CleanerComponent and injects
 * members into CleanerManagerImpl. It can reach only the bindings that CleanerComponent exposes
 * through its provide methods.
 */
package com.evsatro.cloudikecleaner.dagger.component

import android.content.Context
import com.evsatro.cloudikecleaner.core.CleanerManagerImpl
import com.evsatro.cloudikecleaner.dagger.CleanerManagerScope
import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig
import dagger.Component
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

@Component(dependencies = [CleanerComponent::class])
@CleanerManagerScope
interface CleanerManagerComponent {
    fun inject(cleanerManagerImpl: CleanerManagerImpl)

    companion object {
        fun create(
            context: Context,
            baseUrl: String,
            token: String,
            profileId: String,
            userAgent: String,
            certificatePinningConfigList: List<CertificatePinningConfig>? = null,
            sslSocketFactory: SSLSocketFactory? = null,
            sslTrustManager: X509TrustManager? = null
        ): CleanerManagerComponent {
            // Reorders the values into CleanerComponent.create's order (token, profile id, base
            // URL). Swapping two of these String arguments would still compile but would route the
            // values to the wrong slots.
            val cleanerComponent = CleanerComponent.create(
                context,
                token,
                profileId,
                baseUrl,
                userAgent,
                certificatePinningConfigList,
                sslSocketFactory,
                sslTrustManager
            )

            return DaggerCleanerManagerComponent.builder()
                .cleanerComponent(cleanerComponent)
                .build()
        }
    }
}
