/*
 * Wraps Retrofit's RxJava2 call adapter so that errors from Single and Completable calls reach
 * subscribers as the app's own exception types. The factory hands each lookup to a lazily built
 * RxJava2 factory and wraps the adapter it returns. The wrapper's adapt sends stream errors
 * through asRetrofitException and returns other stream types unchanged.
 */
package com.evsatro.cloudikecontacts.rest.adapter

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {

    /**
     * Built on the first get call; createWithScheduler makes the adapted calls subscribe on
     * Schedulers.io(), so callers need not add subscribeOn themselves.
     */
    private val original: RxJava2CallAdapterFactory by lazy {
        RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())
    }

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *> =
        RxCallAdapterWrapper(original.get(returnType, annotations, retrofit) as CallAdapter<out Any, *>)

    class RxCallAdapterWrapper<R>(
        private val wrappedCallAdapter: CallAdapter<R, *>
    ) : CallAdapter<R, Any> {

        // Passes on the delegate's response type, so Retrofit still converts bodies as before and
        // only the returned stream changes.
        override fun responseType(): Type = wrappedCallAdapter.responseType()

        @Suppress("UNCHECKED_CAST")
        override fun adapt(call: Call<R>): Any {
            // Observable, Flowable and Maybe results fall to the else branch and keep their raw
            // errors.
            return when (val result = wrappedCallAdapter.adapt(call)) {
                is Single<*> -> (result as Single<R>).onErrorResumeNext { r -> Single.error(asRetrofitException(r)) }
                is Completable -> result.onErrorResumeNext { t -> Completable.error(asRetrofitException(t)) }
                else -> result
            }
        }

        // Maps HTTP status and SSL pinning failures to the app's own exception types.
        private fun asRetrofitException(throwable: Throwable): Throwable {
            // For example, an HttpException with code 401 becomes UnauthorizedException and one
            // with 402 becomes QuotaExceededException, each wrapping the original, while a 500 is
            // passed on as it is.
            return when (throwable) {
                is HttpException -> {
                    when (throwable.code()) {
                        HTTP_UNAUTHORIZED -> UnauthorizedException(throwable)
                        HTTP_PAYMENT_REQUIRED -> QuotaExceededException(throwable)
                        else -> throwable
                    }
                }
                is SSLPeerUnverifiedException -> {
                    SSLPinningException(throwable)
                }
                is SSLHandshakeException -> {
                    // Only a handshake failure caused by a CertificateException counts as a
                    // pinning failure; handshakes that fail for other causes keep their
                    // SSLHandshakeException.
                    if (throwable.cause is CertificateException) {
                        SSLPinningException(throwable)
                    } else {
                        throwable
                    }
                }
                else -> throwable
            }
        }
    }

    companion object {
        /**
         * Each call returns a new factory, and each factory builds its own delegate.
         */
        fun create(): CallAdapter.Factory = RxErrorHandlingCallAdapterFactory()
    }
}
