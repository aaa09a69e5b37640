package com.evsatro.evsatro

import app.navargs.s_2

object LoginValidationTools {
    var phoneFirstChar: String = ""

    val noErrors         = listOf<Any?>()
    /**
     * Ignores its String argument; the result comes only from s_2().
     */
    val replacePhoneFirstCharMethod = { _: String -> s_2( ) }
}
