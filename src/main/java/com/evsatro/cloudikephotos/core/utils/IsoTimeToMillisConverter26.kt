/*
 * Safe converter for API 26 and later that parses with java.time and returns defVal when the text
 * cannot be parsed.
 */
package com.evsatro.cloudikephotos.core.utils

import java.time.format.DateTimeParseException

internal class IsoTimeToMillisConverter26 : IsoTimeToMillisSafeConverter {

    override fun convertSafe(isoTime: String, defVal: Long): Long {
        return try {
            isoTimeToMillis26(isoTime)
        } catch (e: DateTimeParseException) {
            defVal
        }
    }

}
