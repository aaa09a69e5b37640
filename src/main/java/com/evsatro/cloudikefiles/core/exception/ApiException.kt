package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

import retrofit2.Response

class ApiException : Exception {

    private val msg: String
    val response: Response<*>?


    constructor(response: Response<*>) {
        this.response = response
        msg = response.raw().message
        val msgBuilder = StringBuilder()
        msgBuilder.append(response.raw().code).append(", ").append(response.raw().message)
        response.errorBody()?.let {
            // An IOException from string() is printed, not thrown, so construction still succeeds.
            try {
                it.string()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Response stays null in this form.
     */
    constructor(s: String) {
        this.response = null
        msg = s
    }
}
