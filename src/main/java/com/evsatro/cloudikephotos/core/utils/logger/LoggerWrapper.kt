/*
 * Logging contract with one method per level; its companion holds the prefix that implementations
 * put before every tag.
 */
package com.evsatro.cloudikephotos.core.utils.logger

interface LoggerWrapper {

    fun logD(tag: String, message: String)
    fun logE(tag: String, message: String, throwable: Throwable)
    fun logI(tag: String, message: String)
    fun logV(tag: String, message: String)
    fun logW(tag: String, message: String)

    companion object {
        const val TAG_PREFIX = "Ph"
    }
}
