/*
 * Holds the two parsing back ends used by DateUtil and the converters, which differ only in the
 * library they use.
 */
@file:JvmName("DateUtilKt")

package com.evsatro.cloudikephotos.core.utils

import java.time.ZonedDateTime
import java.time.temporal.ChronoField

internal fun isoTimeToMillis26(isoTime: String): Long {
    ZonedDateTime.parse(isoTime).let {
        // Whole epoch seconds times 1000 plus the millisecond field. For example,
        // 1970-01-01T00:00:01.250Z gives 1000 + 250 = 1250.
        return it.getLong(ChronoField.INSTANT_SECONDS) * 1000L + it[ChronoField.MILLI_OF_SECOND]
    }
}

internal fun isoTimeToMillisOld(isoTime: String): Long {
    org.threeten.bp.ZonedDateTime.parse(isoTime).let {
        return it.getLong(org.threeten.bp.temporal.ChronoField.INSTANT_SECONDS) * 1000L +
                it.get(org.threeten.bp.temporal.ChronoField.MILLI_OF_SECOND)
    }
}
