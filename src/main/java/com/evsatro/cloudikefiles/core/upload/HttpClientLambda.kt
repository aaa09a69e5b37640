package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikelog.Logger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function0

internal class HttpClientLambda(
    private val uploader: InternalUploader
) : Function0<OkHttpClient> {
    override fun invoke(): OkHttpClient {
        val mgr = uploader.mgr

        val builder = mgr.httpClientBuilder

        // Add interceptor to enable OkHttpClient logging
        HttpLoggingInterceptor(UploaderCallbackLogger()).apply {
            // BASIC logs only request lines and response status, without headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
            builder.addInterceptor(this@apply)
        }

        // Only connect and read timeouts are set; write timeout stays as the builder has it.
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)

        return builder.build()
    }

    companion object {
        // Writes a line from the HTTP logging interceptor to the app log
        @JvmStatic
        fun log(message: String) = Logger.main().v("FsUpLdrInt", message)
    }
}
