/*
 * Forwards each leveled log call to the shared Logger.main() instance and prefixes every tag with
 * a fixed marker, so this module's entries can be told apart in the shared log.
 */
package com.evsatro.cloudikecleaner.tool.logger

import com.evsatro.cloudikelog.Logger

import javax.inject.Inject

class LoggerWrapperImpl @Inject constructor() : LoggerWrapper {
    companion object {
        /**
         * The prefix is joined with no separator, so the tag "RoamingInspector" is logged as
         * "ClnRoamingInspector".
         */
        private const val tagPrefix = "Cln"
    }

    override fun logE(tag: String, message: String, throwable: Throwable) {
        Logger.main().e(tagPrefix + tag, message, throwable)
    }

    override fun logD(tag: String, message: String) {
        Logger.main().d(tagPrefix + tag, message)
    }
    override fun logV(tag: String, message: String) {
        Logger.main().v(tagPrefix + tag, message)
    }
    override fun logI(tag: String, message: String) {
        Logger.main().i(tagPrefix + tag, message)
    }
    override fun logW(tag: String, message: String) {
        Logger.main().w(tagPrefix + tag, message)
    }
}
