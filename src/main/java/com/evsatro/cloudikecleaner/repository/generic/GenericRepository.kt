/*
 * Contract for a cleaner source: fetch streams candidate items, and delete streams one result per
 * removal attempt.
 */
package com.evsatro.cloudikecleaner.repository.generic

import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.data.internaldto.DeleteResultDto
import kotlinx.coroutines.flow.Flow

interface GenericRepository {
    suspend fun delete(content: List<TrashFileItem>): Flow<DeleteResultDto>
    suspend fun fetch(): Flow<TrashFileItem>
}
