/*
 * Logger contract for a fixed target: each level takes a message and any number of chip strings,
 * and only error and warning also accept a throwable.
 */
package com.evsatro.cloudikephotos.core.utils.logger.target

interface TargetLogger {
    fun logD(message: String, vararg chips: String)
    fun logE(message: String, vararg chips: String)
    fun logI(message: String, vararg chips: String)
    fun logV(message: String, vararg chips: String)
    fun logW(message: String, vararg chips: String)
    fun logE(message: String, throwable: Throwable, vararg chips: String)
    fun logW(message: String, throwable: Throwable, vararg chips: String)
}
