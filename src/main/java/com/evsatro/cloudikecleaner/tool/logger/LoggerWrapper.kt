/*
 * Declares leveled logging calls, each with a tag and message; the error call also takes a
 * throwable.
 */
package com.evsatro.cloudikecleaner.tool.logger

interface LoggerWrapper {
    fun logE(tag: String, message: String, throwable: Throwable)
    fun logD(tag: String, message: String)
    fun logV(tag: String, message: String)
    fun logI(tag: String, message: String)
    fun logW(tag: String, message: String)
}
