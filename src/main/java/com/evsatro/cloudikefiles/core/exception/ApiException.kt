/*
 * Carries a failed API call's code, reason and error body as one message string, or just a plain
 * message when there is no response.
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

import retrofit2.Response

class ApiException : Exception {

    private val msg: String
    val response: Response<*>?

    override val message: String get() = msg

    constructor(response: Response<*>) {
        this.response = response
        val msgBuilder = StringBuilder()
        // Parts are joined with commas, e.g. "404, Not Found" followed by the body text.
        msgBuilder.append(response.raw().code).append(", ").append(response.raw().message)
        response.errorBody()?.let {
            // An IOException from string() is printed, not thrown, so construction still succeeds.
            try {
                msgBuilder.append(", ").append(it.string())
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        msg = msgBuilder.toString()
    }

    constructor(s: String) {
        // Built from text alone, so response is null.
        this.response = null
        msg = s
    }
}
