/*
 * Holds one import task decoded by Gson from JSON, each property filled from the key in its
 * SerializedName annotation; timestamps stay raw strings, and sourcePath is the only nullable
 * property.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ImportTaskDto(
    @SerializedName("created") val created: String,
    @SerializedName("updated") val updated: String,

    @SerializedName("account_id") val accountId: String,
    @SerializedName("source_path") val sourcePath: String?,
    @SerializedName("destination_path") val destinationPath: String,

    @SerializedName("state") val state: String,
    @SerializedName("result") val result: ImportResultDto,

    @SerializedName("items_count") val itemsCount: Int,
    @SerializedName("items_imported") val itemsImported: Int,

    @SerializedName("id") val importTaskId: String,
    @SerializedName("progress") val progress: Int
)
