/*
 * Stops each outgoing OkHttp request with DeviceInRoamingException while the device is roaming,
 * unless ContactManager.allowNetworkUsageInRoaming permits it; otherwise the request passes down
 * the chain unchanged.
 */
package com.evsatro.cloudikecontacts.rest.interceptors

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.util.isInRoaming
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class CheckRoamingInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        // The flag is checked first, so the roaming lookup runs only when roaming use is
        // disallowed.
        if (!ContactManager.allowNetworkUsageInRoaming && isInRoaming()) {
            throw DeviceInRoamingException()
        }

        return chain.proceed(chain.request())
    }
}
