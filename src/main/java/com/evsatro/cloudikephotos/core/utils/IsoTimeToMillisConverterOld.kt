/*
 * Safe converter for older releases that parses with ThreeTenBP and returns defVal on that
 * library's parse exception.
 */
package com.evsatro.cloudikephotos.core.utils

internal class IsoTimeToMillisConverterOld : IsoTimeToMillisSafeConverter {

    override fun convertSafe(isoTime: String, defVal: Long): Long {
        return try {
            isoTimeToMillisOld(isoTime)
        } catch (e: org.threeten.bp.format.DateTimeParseException) {
            defVal
        }
    }

}
