/*
 * Converts an ISO zoned date-time string to epoch milliseconds, logging the error and returning
 * null on any failure.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikelog.Logger
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoField

object DateTools {

    private const val TAG: String = "DateTools"

    /**
     * Parsing string with "bookDate" to unix utc milliseconds
     */
    fun bookDateToMillis(bookDate: String?): Long? =
        runCatching {
            // Whole seconds times 1000 plus the millisecond field. For example, 1000 seconds and
            // 678 ms give 1000678.
            ZonedDateTime.parse(bookDate).run {
                getLong(ChronoField.INSTANT_SECONDS) * 1000 +
                        get(ChronoField.MILLI_OF_SECOND)
            }
        }.getOrElse { e ->
            Logger.main().e(TAG, "Error parsing bookDate", e)
            null
        }
}
