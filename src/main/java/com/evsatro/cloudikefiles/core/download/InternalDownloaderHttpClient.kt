/*
 * Builds the downloader's OkHttpClient from the manager's builder, adding a logging interceptor.
 * logMessage writes verbose lines under the FsDnLdrInt tag.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikelog.Logger
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.OkHttpClient

internal class InternalDownloaderHttpClient(private val downloader: InternalDownloader)
    : () -> OkHttpClient {

    override fun invoke(): OkHttpClient {
        val builder = downloader.mgr.httpClientBuilder
        builder.addInterceptor(HttpLoggingInterceptor(InternalDownloaderLogCallback()).apply {
            // HEADERS logs the request and response lines with their headers, but not the bodies.
            level = HttpLoggingInterceptor.Level.HEADERS
        })
        return builder.build()
    }

    companion object {
        @JvmStatic
        fun logMessage(message: String) {
            Logger.main().v("FsDnLdrInt", message)
        }
    }
}
