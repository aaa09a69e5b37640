/*
 * Forwards each level call to the main Logger, changing only the tag, which gets the shared
 * prefix; being an object, it keeps no state.
 */
package com.evsatro.cloudikephotos.core.utils.logger

import com.evsatro.cloudikelog.Logger

object LoggerWrapperImpl : LoggerWrapper {

    private const val TAG_PREFIX = LoggerWrapper.TAG_PREFIX

    /**
     * The prefix is joined with no separator, so tag "Sync" is logged as "PhSync".
     */
    override fun logD(tag: String, message: String) {
        Logger.main().d("$TAG_PREFIX$tag", message)
    }

    override fun logE(tag: String, message: String, throwable: Throwable) {
        Logger.main().e("$TAG_PREFIX$tag", message, throwable)
    }

    override fun logI(tag: String, message: String) {
        Logger.main().i("$TAG_PREFIX$tag", message)
    }

    override fun logV(tag: String, message: String) {
        Logger.main().v("$TAG_PREFIX$tag", message)
    }

    override fun logW(tag: String, message: String) {
        Logger.main().w("$TAG_PREFIX$tag", message)
    }

}
