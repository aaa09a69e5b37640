/*
 * Call wrapper that converts HTTP errors and TLS failures into app exceptions before they reach
 * the callback. Every other Call method forwards straight to the delegate.
 */
package com.evsatro.cloudikecleaner.rest.adapter

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

class CallWithExceptionMapping(private val delegate: Call<Any>) : Call<Any> {
    override fun enqueue(callback: Callback<Any>) =
        delegate.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A non-2xx response is reported as a failure instead of a response, so callers
                // never see an unsuccessful Response through enqueue.
                if (response.isSuccessful) {
                    callback.onResponse(call, response)
                } else {
                    callback.onFailure(call, HttpException(response).mapException())
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                callback.onFailure(call, t.mapException())
            }
        })

    /**
     * For example, a 401 becomes UnauthorizedException and a 402 becomes QuotaExceededException,
     * while a 500 stays a plain HttpException. SSLPeerUnverifiedException always maps to
     * SSLPinningException, but a handshake failure maps only when its direct cause is a
     * CertificateException.
     */
    private fun Throwable.mapException(): Throwable = when (this) {
        is HttpException -> {
            when {
                code() == HTTP_UNAUTHORIZED -> UnauthorizedException(this)
                code() == HTTP_PAYMENT_REQUIRED -> QuotaExceededException(this)
                else -> this
            }
        }
        is SSLPeerUnverifiedException -> SSLPinningException(this)
        is SSLHandshakeException -> if (cause is CertificateException) SSLPinningException(this) else this
        else -> this
    }

    /**
     * Clones keep the mapping wrapper so retried calls behave the same.
     */
    override fun clone(): Call<Any> = CallWithExceptionMapping(delegate.clone())

    /**
     * Synchronous execution returns the delegate's response unchanged; mapping applies only to
     * enqueue.
     */
    override fun execute(): Response<Any> = delegate.execute()

    override fun isExecuted(): Boolean = delegate.isExecuted

    override fun cancel() = delegate.cancel()

    override fun isCanceled(): Boolean = delegate.isCanceled

    override fun request(): Request = delegate.request()

    override fun timeout(): Timeout = delegate.timeout()
}
