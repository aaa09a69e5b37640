/*
 * OkHttp interceptor that aborts a request with DeviceInRoamingException when roaming uploads are
 * off and the device is roaming. Otherwise it passes the request on unchanged.
 */
package com.evsatro.cloudikephotos.core.rest

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import okhttp3.Interceptor
import okhttp3.Response

class CheckRoamingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        // Both are read on every request, so a changed setting or network state applies from the
        // next call.
        val uploadPrefs = PhotoManager.uploadManager.configuration
        val networkState = NetworkMonitor.networkState

        if (!uploadPrefs.isRoamingUploadEnabled) {
            if (networkState.roaming) throw DeviceInRoamingException()
        }

        return chain.proceed(chain.request())
    }
}
