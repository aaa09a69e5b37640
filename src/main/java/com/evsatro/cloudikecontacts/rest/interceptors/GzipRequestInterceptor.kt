/*
 * Compresses each outgoing request body with gzip and marks it with a Content-Encoding header.
 * Requests with no body, or with a non-empty Content-Encoding already set, pass through untouched.
 * The body is wrapped rather than rebuilt, so compression happens while OkHttp writes the request
 * out.
 */
package com.evsatro.cloudikecontacts.rest.interceptors

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import java.io.IOException

class GzipRequestInterceptor : Interceptor {

    private fun gzip(body: RequestBody): RequestBody {
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return body.contentType()
            }

            override fun contentLength(): Long {
                // Returning -1 marks the length as unknown, so OkHttp sends the body with chunked
                // transfer encoding instead of a Content-Length.
                return -1 // We don't know the compressed length in advance!
            }

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                val gzipSink = GzipSink(sink).buffer()
                body.writeTo(gzipSink)
                // Closing the gzip sink writes the remaining compressed bytes and the gzip
                // trailer; without it the stream would be incomplete.
                gzipSink.close()
            }
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val body = request.body ?: return chain.proceed(request)
        val encoding = request.header("Content-Encoding")
        // An existing encoding is respected, so a body is never compressed twice.
        if (encoding != null && !encoding.isEmpty()) return chain.proceed(request)
        val builder = request.newBuilder()
        builder.header("Content-Encoding", "gzip")
        builder.method(request.method, gzip(body))
        request = builder.build()
        return chain.proceed(request)
    }
}
