/*
 * Retry and unwrap helpers for RxJava Singles used by REST calls. withRetry resubscribes after a
 * failure up to four times, waiting 1, 4, 7 and then 10 seconds. It stops at once on HTTP 4xx
 * responses and on roaming, certificate, pinning, unauthorized or quota errors. blockingGetUnwrap
 * waits for the result and rethrows the cause of a wrapping RuntimeException.
 */
package com.evsatro.cloudikecontacts.rest

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikelog.Logger
import retrofit2.HttpException
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

private const val TAG = "CnRestHelper"

private val TIMEOUTS = listOf(1L, 4L, 7L, 10L)
/**
 * Four timeouts give four retries, so there are at most five attempts in all.
 */
private val RETRIES_LIMIT = TIMEOUTS.size

private val CRITICAL_ERRORS_CODES = 400..499

/**
 * A handshake failure counts only when it is caused by a certificate problem; other handshake
 * errors are retried.
 */
private fun isCritical(throwable: Throwable) =
    throwable is DeviceInRoamingException ||
    throwable is SSLPeerUnverifiedException ||
    throwable is SSLHandshakeException && throwable.cause is CertificateException ||
    throwable is SSLPinningException ||
            throwable is UnauthorizedException ||
            throwable is QuotaExceededException

internal fun <T> Single<T>.withRetry() = withRetryV2()

internal fun <T> Single<T>.withRetryV2() = retryWhen { attempts ->
    attempts
        .zipWith(Flowable.range(0, RETRIES_LIMIT + 1), BiFunction { t: Throwable, i: Int ->
            Pair(t, i)
        })
        .flatMap { retryDecision(it) }
}

private fun retryDecision(pair: Pair<Throwable, Int>): Flowable<*> {
    val throwable = pair.first
    val retryCount = pair.second
    // For example, the third failure has index 2 and, if it is not critical, waits TIMEOUTS[2] = 7
    // seconds before resubscribing.
    return if (retryCount < RETRIES_LIMIT && !(throwable is HttpException && CRITICAL_ERRORS_CODES.contains(throwable.code())) && !isCritical(throwable)) {
        val delay = TIMEOUTS[retryCount]
        Logger.main().w(TAG, "Delay retry by $delay second(s)")
        Flowable.timer(delay, TimeUnit.SECONDS)
    } else {
        Logger.main().e(TAG, "Break retry", throwable)
        Flowable.error<Long>(throwable)
    }
}

internal fun <T : Any> Single<T>.blockingGetUnwrap(): T {
    return try {
        blockingGet()
    } catch (e: Throwable) {
        // blockingGet wraps checked exceptions in a RuntimeException, and throwing the cause lets
        // callers catch the original type, such as IOException.
        if (e is RuntimeException && e.cause != null) {
            throw e.cause!!
        } else {
            throw e
        }
    }
}
