/*
 * Top-level import task response; Gson reads the task list from its _embedded object.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ImportTasksResp(
    @SerializedName("_embedded") val embedded: ImportTasksDto
)
