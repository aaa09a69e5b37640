/*
 * Converts ISO date-time strings to epoch milliseconds. It uses java.time on API 26 and later and
 * the ThreeTenBP backport below that. The Safe variant returns defVal instead of throwing on text
 * that cannot be parsed.
 */
package com.evsatro.cloudikephotos.core.utils

object DateUtil {

    fun isoTimeToMillis(isoTime: String): Long {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            isoTimeToMillis26(isoTime)
        } else {
            isoTimeToMillisOld(isoTime)
        }
    }

    fun isoTimeToMillisSafe(isoTime: String, defVal: Long = 0L): Long {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            IsoTimeToMillisConverter26()
        } else {
            IsoTimeToMillisConverterOld()
        }.convertSafe(isoTime, defVal)
    }

}
