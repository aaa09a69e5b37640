/*
 * Common shape of the two version-specific converters that DateUtil chooses between.
 */
package com.evsatro.cloudikephotos.core.utils

internal interface IsoTimeToMillisSafeConverter {
    fun convertSafe(isoTime: String, defVal: Long): Long
}
