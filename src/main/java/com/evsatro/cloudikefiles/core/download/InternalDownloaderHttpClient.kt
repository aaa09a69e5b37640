package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikelog.Logger
import okhttp3.logging.HttpLoggingInterceptor
import wf.u_2

internal class InternalDownloaderHttpClient(private val downloader: InternalDownloader)
    : () -> u_2 {

    override fun invoke(): u_2 {
        val builder = downloader.mgr.httpClientBuilder
        builder.a(HttpLoggingInterceptor(InternalDownloaderLogCallback()).apply {
            // Headers only, so request and response bodies never reach the log.
            level = HttpLoggingInterceptor.Level.HEADERS
        })
        return u_2(builder)
    }

    companion object {
        @JvmStatic
        fun logMessage(message: String) {
            // Logged at verbose level under the downloader's FsDnLdrInt tag.
            Logger.main().v("FsDnLdrInt", message)
        }
    }
}
