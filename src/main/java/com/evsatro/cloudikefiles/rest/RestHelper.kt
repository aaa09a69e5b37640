/*
 * Adds two extensions on RxJava Singles: a blocking get that rethrows the underlying cause, and a
 * retry wrapper. The retry pairs each failure with a counter. It stops at once on 4xx HTTP errors
 * or the exceptions in isCritical, and otherwise resubscribes after a growing delay until the
 * attempts run out.
 */
package com.evsatro.cloudikefiles.rest

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikelog.Logger

import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import retrofit2.HttpException
import io.reactivex.functions.BiFunction

import io.reactivex.Flowable
import io.reactivex.Single

private val TAG = "RestHelper"

/**
 * Delay in seconds for each failure index: failures 1 to 4 wait 1, 4, 7 and 10 s, 22 s in all, and
 * RETRIES_LIMIT is 4.
 */
private val TIMEOUTS: List<Long> = listOf(1L, 4L, 7L, 10L)
private val RETRIES_LIMIT = TIMEOUTS.size
private val CRITICAL_ERRORS_CODES = 400..499

fun <T : Any> Single<T>.blockingGetUnwrap(): T {
    return try {
        blockingGet()
    } catch (e: RuntimeException) {
        // blockingGet wraps checked exceptions in a RuntimeException, and this restores the
        // original; any other RuntimeException that has a cause is also replaced by that cause.
        throw e.cause ?: e
    }
}

inline fun <T> Single<T>.withRetry(): Single<T> = withRetryV2()

fun <T> Single<T>.withRetryV2(): Single<T> {
    return retryWhen { attempts ->
        attempts
            .zipWith(Flowable.range(0, RETRIES_LIMIT + 1), BiFunction { throwable: Throwable, index: Int -> Pair(throwable, index) })
            .flatMap({ (throwable: Throwable, index: Int) ->
                if (index < RETRIES_LIMIT) {
                    if (throwable is HttpException) {
                        if (throwable.code() in CRITICAL_ERRORS_CODES) {
                            Logger.main().e(TAG, "Break retry", throwable)
                            return@flatMap Flowable.error<Long>(throwable)
                        }
                    }
                    if (throwable.isCritical()) {
                        Logger.main().e(TAG, "Break retry", throwable)
                        return@flatMap Flowable.error<Long>(throwable)
                    } else {
                        val delaySec = TIMEOUTS[index]
                        Logger.main().w(TAG, "Delay retry by $delaySec second(s)")
                        // Emitting the timer's value makes retryWhen resubscribe to the source.
                        return@flatMap Flowable.timer(delaySec, TimeUnit.SECONDS)
                    }
                } else {
                    Logger.main().e(TAG, "Break retry", throwable)
                    return@flatMap Flowable.error<Long>(throwable)
                }
            },
                false,
                Flowable.bufferSize(),
                Flowable.bufferSize()
            )
    }
}

/**
 * These end the retry at once, like 4xx codes; an SSLHandshakeException counts only when its cause
 * is a CertificateException.
 */
private fun Throwable.isCritical(): Boolean {
    return when {
        this is SSLPeerUnverifiedException -> true
        this is SSLHandshakeException && this.cause is CertificateException -> true
        this is SSLPinningException -> true
        this is UnauthorizedException -> true
        this is QuotaExceededException -> true
        else -> false
    }
}
