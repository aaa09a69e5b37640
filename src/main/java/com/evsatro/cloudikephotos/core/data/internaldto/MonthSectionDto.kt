/*
 * Holds a month section's time, photo count and year header.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import com.evsatro.cloudikephotos.core.data.dto.MonthSectionInfo

data class MonthSectionDto(
    val createdOrigAt: Long,
    val photoCount: Int,
    val headerYear: String,
) {
    fun toSectionInfo(): MonthSectionInfo {
        // headerYear is not carried into MonthSectionInfo.
        return MonthSectionInfo(createdOrigAt, photoCount)
    }
}
