/*
 * Wraps Retrofit's RxJava2 call adapter so that failures of Single and Completable calls reach
 * subscribers as the app's own exceptions. The factory hands each get to a lazily built
 * RxJava2CallAdapterFactory and wraps whatever adapter it returns. The wrapper passes responseType
 * through unchanged. Its adapt puts a resume-next step on the stream that rethrows the error after
 * asRetrofitException has mapped it.
 */
package com.evsatro.cloudikefiles.rest.adapter

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.internal.operators.completable.CompletableError
import io.reactivex.internal.operators.completable.CompletableResumeNext
import io.reactivex.internal.operators.single.SingleResumeNext

import java.lang.reflect.Type
import java.security.cert.CertificateException
import java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class RxErrorHandlingCallAdapterFactory private constructor() : CallAdapter.Factory() {

    companion object {
        fun create(): CallAdapter.Factory {
            return RxErrorHandlingCallAdapterFactory()
        }
    }

    /**
     * Built on first get and then shared by every wrapper this factory creates;
     * createWithScheduler makes each call subscribe on the io scheduler.
     */
    private val original: RxJava2CallAdapterFactory by lazy {
        RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io())
    }

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *> {
        // The cast gives the delegate adapter a concrete type argument so the generic wrapper can
        // take it.
        return RxCallAdapterWrapper(original.get(returnType, annotations, retrofit) as CallAdapter<out Any, *>)
    }

    class RxCallAdapterWrapper<R>(private val wrappedCallAdapter: CallAdapter<R, *>) : CallAdapter<R, Any> {

        // Maps HTTP 401/402 and certificate failures to the app's own exceptions.
        private fun asRetrofitException(e: Throwable): Throwable {
            var error = e
            if (e is HttpException) {
                // For example, a 401 becomes UnauthorizedException and a 402 becomes
                // QuotaExceededException, while a 404 stays the original HttpException.
                error = when (e.code()) {
                    HTTP_UNAUTHORIZED -> {
                        UnauthorizedException(e)
                    }
                    HTTP_PAYMENT_REQUIRED -> {
                        QuotaExceededException(e)
                    }
                    else -> {
                        e
                    }
                }
            } else if (e is SSLPeerUnverifiedException) {
                error = SSLPinningException(e)
            } else if (e is SSLHandshakeException) {
                // A handshake failure counts as pinning only when a CertificateException caused
                // it; any other handshake error is returned as it was.
                if (e.cause is CertificateException) {
                    error = SSLPinningException(e)
                }
            }
            return error
        }

        override fun responseType(): Type {
            return wrappedCallAdapter.responseType()
        }

        override fun adapt(call: Call<R>): Any {
            // Observable, Flowable and Maybe results fall through both branches, so their errors
            // are not mapped.
            var observable = wrappedCallAdapter.adapt(call)
            if (observable is Single<*>) {
                // Successful values pass through untouched; only the error signal is swapped for
                // the mapped exception.
                observable = SingleResumeNext(observable, Function<Throwable, SingleSource<Any>> { throwable -> Single.error(asRetrofitException(throwable)) })
            } else if (observable is Completable) {
                observable = CompletableResumeNext(observable, Function<Throwable, CompletableSource> { throwable ->
                    val error = asRetrofitException(throwable) ?: throw NullPointerException("error is null")
                    // The mapped error terminates the Completable in place of the original
                    // failure.
                    CompletableError(error)
                })
            }
            return observable
        }
    }
}
