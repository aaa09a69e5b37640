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

import sd.g_2
import sd.u_2

private val TAG = "RestHelper"

/**
 * Retry delays in seconds, picked by attempt index: 1, 4, 7, then 10.
 */
private val TIMEOUTS: List<Long> = listOf(1L, 4L, 7L, 10L)
/**
 * Equal to TIMEOUTS.size, so any index below it is a valid TIMEOUTS position.
 */
private val RETRIES_LIMIT = TIMEOUTS.size
private val CRITICAL_ERRORS_CODES = 400..499

/**
 * Rethrows the cause of a RuntimeException when it has one, so callers see the underlying error
 * rather than the wrapper.
 */
fun <T : Any> u_2<T>.blockingGetUnwrap(): T {
    return try {
        e()
    } catch (e: RuntimeException) {
        throw e.cause ?: e
    }
}

/**
 * Delegates to withRetryV2.
 */
inline fun <T> u_2<T>.withRetry(): u_2<T> = withRetryV2()

fun <T> u_2<T>.withRetryV2(): u_2<T> {
    return j { attempts ->
        attempts
            .r(g_2.m(RETRIES_LIMIT + 1), { throwable, index -> Pair(throwable, index) })
            .f({ (throwable: Throwable, index: Int) ->
                if (index < RETRIES_LIMIT) {
                    if (throwable is HttpException) {
                        // Any 4xx response ends retrying at once, whatever the attempt index.
                        if (throwable.code() in CRITICAL_ERRORS_CODES) {
                            Logger.main().e(TAG, "Break retry", throwable)
                            return@f g_2.e(throwable)
                        }
                    }
                    // Pinning, handshake-certificate, auth and quota failures end retrying at
                    // once.
                    if (throwable.isCritical()) {
                        Logger.main().e(TAG, "Break retry", throwable)
                        return@f g_2.e(throwable)
                    } else {
                        val delaySec = TIMEOUTS[index]
                        Logger.main().w(TAG, "Delay retry by $delaySec second(s)")
                        return@f g_2.q(delaySec, TimeUnit.SECONDS)
                    }
                } else {
                    Logger.main().e(TAG, "Break retry", throwable)
                    return@f g_2.e(throwable)
                }
            },
                g_2.b,
                g_2.b
            )
    }
}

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
