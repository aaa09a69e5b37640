package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

import qg.t_2

class ApiException : Exception {

    private val msg: String
    val response: t_2<*>?


    constructor(response: t_2<*>) {
        this.response = response
        msg = response.a.t
        val msgBuilder = StringBuilder()
        msgBuilder.append(response.a.s).append(", ").append(response.a.t)
        response.c?.let {
            // An IOException from q() is printed, not thrown, so construction still succeeds.
            try {
                it.q()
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
