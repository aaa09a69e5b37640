/*
 * Logs under a tag fixed at construction, with the shared prefix in front of it. Chips become
 * bracketed labels ahead of the message. Every level method builds its text with createMessage and
 * then passes it to the main Logger. baseChips always comes after the chips given in the call.
 */
package com.evsatro.cloudikephotos.core.utils.logger.target

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper.Companion.TAG_PREFIX

class TargetLoggerImpl(
    private val tag: String,
    private val baseChips: String = "",
) : TargetLogger {

    /**
     * Blank chips are skipped, including the empty default baseChips. For example, chips ("net", "
     * ") with baseChips "upload" and message "done" give "[net] [upload] done".
     */
    private fun createMessage(message: String, newChips: List<String>): String {
        return buildString {
            // baseChips counts as a single chip, so "a, b" is written as one label "[a, b] ".
            for (chip in newChips + listOf(baseChips)) {
                if (!chip.isBlank()) {
                    append("[$chip] ")
                }
            }

            append(message)
        }
    }

    override fun logD(message: String, vararg chips: String) {
        val msg = createMessage(message, chips.toList())
        Logger.main().d("$TAG_PREFIX$tag", msg)
    }

    override fun logE(message: String, vararg chips: String) {
        val msg = createMessage(message, chips.toList())
        // Unlike the overload that takes a throwable, this error call hands Logger no throwable.
        Logger.main().e("$TAG_PREFIX$tag", msg)
    }

    override fun logI(message: String, vararg chips: String) {
        val msg = createMessage(message, chips.toList())
        Logger.main().i("$TAG_PREFIX$tag", msg)
    }

    override fun logV(message: String, vararg chips: String) {
        val msg = createMessage(message, chips.toList())
        Logger.main().v("$TAG_PREFIX$tag", msg)
    }

    override fun logW(message: String, vararg chips: String) {
        val msg = createMessage(message, chips.toList())
        Logger.main().w("$TAG_PREFIX$tag", msg)
    }

    override fun logE(message: String, throwable: Throwable, vararg chips: String) {
        val msg = createMessage(message, chips.toList())
        Logger.main().e("$TAG_PREFIX$tag", msg, throwable)
    }

    override fun logW(message: String, throwable: Throwable, vararg chips: String) {
        val msg = createMessage(message, chips.toList())
        Logger.main().w("$TAG_PREFIX$tag", msg, throwable)
    }

}
