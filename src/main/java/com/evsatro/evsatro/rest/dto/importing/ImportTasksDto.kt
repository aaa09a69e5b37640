/*
 * Wraps the import_tasks JSON array, which Gson decodes into a list of ImportTaskDto.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ImportTasksDto(
    @SerializedName("import_tasks") val importTasks: List<ImportTaskDto>
)
