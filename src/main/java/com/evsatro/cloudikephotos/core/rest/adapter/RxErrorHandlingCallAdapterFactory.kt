/*
 * A Retrofit call adapter factory that delegates to the RxJava2 factory and then wraps each
 * adapter. The wrapper adapts the call through the delegate. For a Single or Completable, it
 * replaces the error stream so that 401, 402 and certificate failures surface as app exceptions.
 * The retry logic in RestHelper relies on these types to stop retrying.
 */
package com.evsatro.cloudikephotos.core.rest.adapter

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import io.reactivex.internal.operators.completable.CompletableResumeNext
import io.reactivex.internal.operators.single.SingleResumeNext
import java.lang.reflect.Type
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Wraps every adapter made by RxJava2CallAdapterFactory so that HTTP and TLS failures reach subscribers as typed app
 * exceptions.
 */
class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {

    companion object {
        fun create(): CallAdapter.Factory {
            return RxErrorHandlingCallAdapterFactory()
        }
    }

    /**
     * Built on first use. Calls made through this delegate are subscribed on the io scheduler.
     */
    private val original: RxJava2CallAdapterFactory by lazy {
        RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())
    }

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *> {
        return RxCallAdapterWrapper(
            original.get(
                returnType,
                annotations,
                retrofit
            ) as CallAdapter<out Any, *>
        )
    }

    class RxCallAdapterWrapper<R>(private val wrappedCallAdapter: CallAdapter<R, *>) : CallAdapter<R, Any> {

        override fun adapt(call: Call<R>): Any {
            // Only Single and Completable get error mapping. Any other reactive type is returned
            // unchanged with raw Retrofit and TLS errors.
            return when (val result = wrappedCallAdapter.adapt(call)) {
                is Single<*> -> SingleResumeNext(result) {
                    Single.error(asRetrofitException(it))
                }

                is Completable -> CompletableResumeNext(result) {
                    val e = asRetrofitException(it) ?: throw NullPointerException("error is null")
                    Completable.error(e)
                }
                else -> result
            }
        }

        /**
         * Mapping example: a 401 becomes UnauthorizedException and a 402 becomes
         * QuotaExceededException. A 404 or 500 stays an HttpException. Both kinds of TLS failure
         * become SSLPinningException, and any other error is returned as is.
         */
        private fun asRetrofitException(throwable: Throwable): Throwable {
            return if (throwable is HttpException) {
                when (throwable.code()) {
                    401 -> UnauthorizedException(throwable)
                    402 -> QuotaExceededException(throwable)

                    else -> throwable
                }
            } else if (throwable is SSLPeerUnverifiedException) {
                SSLPinningException(throwable)
            } else if (throwable is SSLHandshakeException && throwable.cause is CertificateException) {
                SSLPinningException(throwable)
            } else {
                throwable
            }
        }

        /**
         * Delegated so that Retrofit picks the body converter for the same response type the
         * RxJava2 adapter declared.
         */
        override fun responseType(): Type {
            return wrappedCallAdapter.responseType()
        }
    }
}
