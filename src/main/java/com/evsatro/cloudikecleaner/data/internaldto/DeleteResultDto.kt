/*
 * Pairs a trash item with the delete status recorded for it.
 */
package com.evsatro.cloudikecleaner.data.internaldto

import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.evsatro.cloudikecleaner.data.types.DeleteStatus

data class DeleteResultDto(
    val status: DeleteStatus,
    val value: TrashItem
)
