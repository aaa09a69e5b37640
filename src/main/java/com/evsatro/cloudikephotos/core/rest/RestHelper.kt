/*
 * Retries a failed RxJava Single with growing delays and rethrows the errors of a blocking get
 * without their wrapper. Each error from retryWhen is zipped with its attempt number, and
 * resolveRetryDelay turns it into a timer, which resubscribes, or an error, which ends the chain.
 * HTTP 4xx errors and the typed auth, quota and TLS exceptions end it at once. Every other error
 * is retried up to four times.
 */
package com.evsatro.cloudikephotos.core.rest

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikelog.Logger
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import org.reactivestreams.Publisher
import retrofit2.HttpException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Delay in seconds before each retry, indexed by attempt number, so 1, 4, 7 and 10 seconds.
 */
private val TIMEOUTS = arrayOf(
    1L, 4L, 7L, 10L
).toList()
/**
 * Four retries, one per delay, so a Single is subscribed at most five times.
 */
private val RETRIES_LIMIT = TIMEOUTS.size
private val CRITICAL_ERRORS_CODES = 400..499
private const val TAG = "PhRestHelper"

// Pairs every failure with its attempt number and decides whether to wait and retry or give up
private fun Flowable<Throwable>.toRetryObservable(): Publisher<*> =
    zipWith(
        Flowable.range(0, RETRIES_LIMIT + 1),
        BiFunction(::zipErrorWithIndex)
    ).flatMap(
        ::resolveRetryDelay
    )

private fun zipErrorWithIndex(throwable: Throwable, index: Int): Pair<Throwable, Int> =
    throwable to index

/**
 * Example: a second failure with a 500 has index 1, so the timer fires after 4 seconds and the
 * Single is subscribed again. A fifth failure has index 4, which fails the limit check and is
 * rethrown.
 */
private fun resolveRetryDelay(pair: Pair<Throwable, Int>): Flowable<*> {
    val throwable = pair.first
    val index = pair.second

    if (index < RETRIES_LIMIT) {
        // Client errors are not retried, since repeating the same request gives the same answer.
        if (throwable is HttpException && throwable.code() in CRITICAL_ERRORS_CODES) {
            Logger.main().e(TAG, "Break retry", throwable)
            return Flowable.error<Any>(throwable)
        }
        if (!throwable.isCritical()) {
            val delay = TIMEOUTS[index]
            Logger.main().w(TAG, "Delay retry by $delay second(s)")
            return Flowable.timer(delay, TimeUnit.SECONDS)
        }
    }
    Logger.main().e(TAG, "Break retry", throwable)
    return Flowable.error<Any>(throwable)
}

/**
 * Matches the exception types that RxErrorHandlingCallAdapterFactory produces, plus the raw TLS
 * failures it maps from.
 */
private fun Throwable.isCritical() =
    this is SSLPeerUnverifiedException
            || (this is SSLHandshakeException && this.cause is CertificateException)
            || this is SSLPinningException
            || this is UnauthorizedException
            || this is QuotaExceededException

fun <T> Single<T>.withRetry(): Single<T> =
    withRetryV2()

fun <T> Single<T>.withRetryV2(): Single<T> =
    retryWhen { attempts -> attempts.toRetryObservable() }

/**
 * Any RuntimeException with a non-null cause is replaced by that cause, so checked exceptions
 * wrapped by blockingGet reach the caller as themselves.
 */
fun <T> Single<T>.blockingGetUnwrap(): T = try {
    blockingGet()
} catch (ex: Throwable) {
    if (ex is RuntimeException) {
        // Unwrap error
        val error = ex.cause
        if (error != null) throw error
    }
    throw ex
}
