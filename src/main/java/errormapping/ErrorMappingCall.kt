/*
 * Wraps a Retrofit call so that asynchronous failures reach the callback as the app's own
 * exception types. enqueue turns each non-2xx response into an HttpException and passes it, like
 * transport errors, through mapException before calling onFailure, while successful responses go
 * through unchanged. The other methods forward to the delegate, so execute returns the delegate's
 * response without this mapping.
 */
package errormapping

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

class ErrorMappingCall(
    delegate: Call<*>
) : Call<Any?> {
    /**
     * The cast is unchecked because of type erasure, which lets a call of any body type be
     * wrapped.
     */
    private val delegate: Call<Any?> = delegate as Call<Any?>

    override fun enqueue(callback: Callback<Any?>) {
        delegate.enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                if (response.isSuccessful) {
                    callback.onResponse(call, response)
                } else {
                    val t: Throwable = HttpException(response)
                    callback.onFailure(call, mapException(
                        this@ErrorMappingCall,
                        t
                    )
                    )
                }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                callback.onFailure(call, mapException(
                    this@ErrorMappingCall,
                    t
                )
                )
            }
        })
    }

    override fun isExecuted(): Boolean = delegate.isExecuted()
    override fun execute(): Response<Any?> = delegate.execute()

    override fun cancel() {
        delegate.cancel()
    }

    override fun isCanceled(): Boolean = delegate.isCanceled()

    /**
     * Wrapping the clone keeps error mapping on the copied call.
     */
    override fun clone(): Call<Any?> = ErrorMappingCall(
        delegate.clone()
    )

    override fun request(): Request = delegate.request()
    override fun timeout(): Timeout = delegate.timeout()

    companion object {
        // Maps 401 to UnauthorizedException and 402 to QuotaExceededException. Other HTTP codes
        // and unrelated throwables come back as given. A handshake failure becomes a pinning error
        // only when its cause is a CertificateException.
        fun mapException(call: ErrorMappingCall?, t: Throwable): Throwable {
            var mapped = t
            when (t) {
                is HttpException -> mapped =
                    when (t.code()) {
                        401 -> UnauthorizedException(t)
                        402 -> QuotaExceededException(t)
                        else -> t
                    }
                // Peer verification and certificate failures are reported as pinning errors.
                is SSLPeerUnverifiedException -> mapped = SSLPinningException(t)
                is SSLHandshakeException -> if (t.cause is CertificateException) {
                    mapped = SSLPinningException(t)
                }
            }

            return mapped
        }
    }
}
