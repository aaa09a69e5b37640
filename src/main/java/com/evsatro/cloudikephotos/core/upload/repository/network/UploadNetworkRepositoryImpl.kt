/*
 * Picks which uploader does uploads by looking up a proxy upload link from the photos summary
 * endpoint. createUploader asks getProxyUrlTemplate for the link, which is cached in
 * companion-object state shared by every instance. A non-null link yields UploaderProxy, otherwise
 * UploaderOld. While no link is cached the server is asked at most once per hour, and
 * setProxyNotAvailable clears the cached link so the next uploaders fall back.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network

import android.annotation.SuppressLint
import android.content.Context

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.Uploader
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderOld
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderProxy
import com.evsatro.cloudikephotos.core.upload.repository.network.utils.GeoHelper
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger

import com.evsatro.cloudikephotos.core.rest.interceptors.AuthenticationInterceptor

import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.converter.gson.GsonConverterFactory

class UploadNetworkRepositoryImpl(
    private val context: Context
) : UploadNetworkRepository {
    companion object {
        private const val CHIPS = "Net"
        /**
         * One hour in milliseconds (1000 * 60 * 60 = 3,600,000), the minimum gap between lookups
         * while no link is cached.
         */
        private const val PROXY_CHECK_PERIOD = 1000 * 60 * 60
        private var proxyUrl: AtomicReference<String?> = AtomicReference(null)
        /**
         * Starts at 0, so the first lookup always runs: 0 + 3,600,000 is far behind the current
         * time.
         */
        private var lastProxyCheckedAt = AtomicLong(0)

        @SuppressLint("SimpleDateFormat")
        private val FILE_NAME_FORMAT = SimpleDateFormat("yyyy.MM.dd HH.mm.ss")
    }

    /**
     * Builds a Retrofit UploadService from the shared PhotoManager builders, with authentication,
     * request logging and a 30-second connect timeout; here it serves only the proxy lookup.
     */
    private fun createService(logger: TargetLogger): UploadService {
        // BASIC level sends only request and response lines to the logger under the "Net" tag.
        val loggingInterceptor = HttpLoggingInterceptor { logger.logV(it, CHIPS) }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val httpClient = PhotoManager.httpClientBuilder.apply {
            addInterceptor(AuthenticationInterceptor())
            addInterceptor(loggingInterceptor)
            connectTimeout(30, TimeUnit.SECONDS)
        }
        val retrofit = PhotoManager.retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build()).build()
        return retrofit.create(UploadService::class.java)
    }

    @Synchronized
    private fun getProxyUrlTemplate(
        logger: TargetLogger
    ): String? {
        if (proxyUrl.get() != null) {
            return proxyUrl.get()
        } else if (lastProxyCheckedAt.get() + PROXY_CHECK_PERIOD < System.currentTimeMillis()) {
            logger.logV("Reading proxy url", CHIPS)
            val photosSummary = createService(logger).getPhotosSummary(PhotoManager.userId(false))
                .blockingGetUnwrap()
            // Any missing level in links.uploadItem.href stores null, yet the timestamp is still
            // updated, so a server without a proxy link is not asked again for an hour.
            proxyUrl.set(photosSummary?.links?.uploadItem?.href)
            lastProxyCheckedAt.set(System.currentTimeMillis())
            logger.logV(
                "Proxy url '${proxyUrl.get()}' read at:${beautyTime(lastProxyCheckedAt.get())}",
                CHIPS
            )
            return proxyUrl.get()
        } else {
            return proxyUrl.get()
        }
    }

    override fun createUploader(
        databaseRepository: UploadDatabaseRepository,
        logger: TargetLogger
    ): Uploader {
        val proxyUrlTemplate: String? = getProxyUrlTemplate(logger)
        return if (proxyUrlTemplate != null) UploaderProxy(
            context = context,
            proxyUrlTemplate = proxyUrlTemplate,
            fileNameFormat = FILE_NAME_FORMAT,
            httpClientBuilder = PhotoManager.httpClientBuilder,
            retrofitBuilder = PhotoManager.retrofitBuilder,
            geoHelper = GeoHelper(context),
            databaseRepository = databaseRepository,
            logger = logger
        )
        else UploaderOld(
            context = context,
            userId = PhotoManager.userId(false),
            fileNameFormat = FILE_NAME_FORMAT,
            httpClientBuilder = PhotoManager.httpClientBuilder,
            retrofitBuilder = PhotoManager.retrofitBuilder,
            geoHelper = GeoHelper(context),
            databaseRepository = databaseRepository,
            logger = logger
        )
    }

    /**
     * Only the link is cleared, not lastProxyCheckedAt, so until an hour after the previous lookup
     * getProxyUrlTemplate returns null and createUploader builds UploaderOld.
     */
    override fun setProxyNotAvailable() {
        proxyUrl.set(null)
    }
}
