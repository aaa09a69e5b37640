/*
 * Adapts the LoggerWrapper interface to the main Logger, sending each level's call to the matching
 * method with tag, message and throwable unchanged.
 */
package com.evsatro.cloudikecontacts.util.log

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import javax.inject.Inject

internal class LoggerWrapperImpl @Inject constructor() : LoggerWrapper {
    override fun logD(tag: String, message: String) {
        Logger.main().d(tag, message)
    }

    override fun logE(tag: String, message: String, e: Throwable) {
        Logger.main().e(tag, message, e)
    }

    override fun logI(tag: String, message: String) {
        Logger.main().i(tag, message)
    }

    override fun logV(tag: String, message: String) {
        Logger.main().v(tag, message)
    }

    override fun logW(tag: String, message: String) {
        Logger.main().w(tag, message)
    }
}
