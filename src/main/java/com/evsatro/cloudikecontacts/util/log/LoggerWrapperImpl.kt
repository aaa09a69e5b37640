package com.evsatro.cloudikecontacts.util.log

import com.evsatro.cloudikelog.Logger
import javax.inject.Inject

/**
 * Passes each level straight to Logger.main() with the same tag and message.
 */
internal class LoggerWrapperImpl @Inject constructor() : LoggerWrapper {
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
