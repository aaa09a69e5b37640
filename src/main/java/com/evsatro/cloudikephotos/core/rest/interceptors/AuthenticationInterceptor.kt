/*
 * An OkHttp interceptor that adds the current PhotoManager token to every outgoing request under
 * the Mountbit-Auth header.
 */
package com.evsatro.cloudikephotos.core.rest.interceptors

import com.evsatro.cloudikephotos.PhotoManager
import okhttp3.Interceptor
import okhttp3.Response

class AuthenticationInterceptor : Interceptor {

    companion object {
        private const val TOKEN_HEADER_NAME = "Mountbit-Auth"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // header() replaces any value already set under that name. The token is read on each
        // request, so a new token applies from the next call.
        val request = original.newBuilder().header(TOKEN_HEADER_NAME, PhotoManager.token).build()
        return chain.proceed(request)
    }
}
