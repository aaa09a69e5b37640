/*
 * Holds the caller's runtime values (context, token, base URL, profile id, user agent, TLS
 * settings and certificate pins) and turns them into bindings, chiefly a Retrofit service on an
 * OkHttp client. Pins flow from the stored list through provideCertificatePinList into
 * provideCertificatePinBuilder, and from there into the client. The user-agent interceptor, the
 * custom socket factory and header logging are added as the client is assembled. The token,
 * profile id, processor count and work scope are exposed as scoped values for other modules.
 */
package com.evsatro.cloudikecleaner.dagger.module

import android.content.Context
import com.evsatro.cloudikecleaner.dagger.CleanerScope
import com.evsatro.cloudikecleaner.rest.EvsatroService
import com.evsatro.cloudikecleaner.rest.adapter.CallAdapterFactory
import com.evsatro.cloudikecleaner.rest.dto.CertificatePinningConfig
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapperImpl
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class SupportModule(
    private val context: Context,
    private val token: String,
    private val baseUrl: String,
    private val userProfileId: String,
    private val userAgent: String,
    private val sslSocketFactory: SSLSocketFactory? = null,
    private val trustManager: X509TrustManager? = null,
    private val certificatePinList: List<CertificatePinningConfig>? = null,
) {
    /**
     * Unscoped, so a new builder is made on each request. It returns null when no pin list was
     * given; otherwise, for each config, it adds every hash under that config's host pattern.
     */
    @Provides
    fun provideCertificatePinBuilder(
        certificatePinningConfigList: List<CertificatePinningConfig>? = null,
    ): CertificatePinner.Builder? {
        var pinBuilder: CertificatePinner.Builder? = null
        // An empty list still produces a builder, which the client then uses with no pins added.
        certificatePinningConfigList?.let {
            pinBuilder = CertificatePinner.Builder()
            certificatePinningConfigList.forEach { config ->
                pinBuilder?.add(
                    config.hostPattern,
                    *config.certHashList.toTypedArray()
                )
            }
        }
        return pinBuilder
    }

    @CleanerScope
    @Provides
    fun provideCertificatePinList(): List<CertificatePinningConfig>? {
        return certificatePinList
    }

    /**
     * Unscoped, so every injection point that requests the service gets a newly built client and
     * Retrofit instance.
     */
    @Provides
    fun provideEvsatroService(
        logger: LoggerWrapperImpl,
        certificatePinBuilder: CertificatePinner.Builder?,
    ): EvsatroService {
        val builder = OkHttpClient.Builder()
        // On a non-null String, isNullOrBlank acts as isBlank, so an empty or whitespace user
        // agent leaves the request header untouched.
        if (!userAgent.isNullOrBlank()) {
            builder.addInterceptor(Interceptor {
                interceptWithUserAgent(it)
            })
        }
        certificatePinBuilder?.let {
            builder.certificatePinner(certificatePinBuilder.build())
        }
        // The custom TLS settings apply only when both the socket factory and the trust manager
        // are given; either one alone is ignored.
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager)
        }
        // The logging interceptor is added after the user-agent interceptor, so logged request
        // headers already show the replaced User-Agent; the HEADERS level leaves bodies out of the
        // log.
        HttpLoggingInterceptor {
            logPhotoServiceMessage(logger, it)
        }.apply {
            level = HttpLoggingInterceptor.Level.HEADERS
        }.also {
            builder.addInterceptor(it)
        }
        builder.connectTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(baseUrl)
        // Retrofit tries the custom call adapter factory before its built-in ones when matching
        // service method return types.
        retrofitBuilder.addCallAdapterFactory(CallAdapterFactory())
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
        retrofitBuilder.client(builder.build())
        return retrofitBuilder
            .build()
            .create(EvsatroService::class.java)
    }

    @CleanerScope
    @Provides
    fun provideContext(): Context {
        return context
    }

    @CleanerScope
    @Provides
    @Named(CPU_COUNT_KEY)
    fun provideCpuCount(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope,
     * and CleanerScope makes this one scope per component.
     */
    @CleanerScope
    @Provides
    fun provideCustomWorkScope(): CoroutineScope {
        return CoroutineScope(
            CoroutineName("CLEANER_SCOPE_NAME") + Dispatchers.IO + SupervisorJob()
        )
    }

    @CleanerScope
    @Provides
    @Named(TOKEN_KEY)
    fun provideToken(): String {
        return token
    }

    @CleanerScope
    @Provides
    @Named(USER_PROFILE_ID_KEY)
    fun provideUserProfileId(): String {
        return userProfileId
    }

    // Rebuilds the outgoing request with the configured User-Agent header.
    private fun interceptWithUserAgent(chain: Interceptor.Chain): Response {
        val realChain = chain as RealInterceptorChain
        val request = realChain.request()
        val requestBuilder = request.newBuilder()
        // header() replaces, rather than adds to, any User-Agent already on the request; the
        // method and body are carried over unchanged.
        requestBuilder.header("User-Agent", userAgent)
        requestBuilder.method(request.method, request.body)
        return realChain.proceed(requestBuilder.build())
    }

    private fun logPhotoServiceMessage(
        logger: LoggerWrapperImpl,
        message: String,
    ) {
        // Every line emitted by the HTTP logging interceptor goes to the verbose log under the
        // PhotoService tag.
        logger.logV("PhotoService", message)
    }

    companion object {
        const val CPU_COUNT_KEY = "CPU_COUNT_KEY"
        const val TOKEN_KEY = "TOKEN_KEY"
        const val USER_PROFILE_ID_KEY = "USER_PROFILE_ID_KEY"
    }
}
