package com.evsatro.evsatro

import app.navargs.ReplacePhoneFirstCharResult

object LoginValidationTools {
    var phoneFirstChar: String = ""

    val noErrors         = listOf<Any?>()
    /**
     * Ignores its String argument; the result is always ReplacePhoneFirstCharResult(): nothing
     * replaced, empty prefix.
     */
    val replacePhoneFirstChar = { _: String -> ReplacePhoneFirstCharResult( ) }
}
