/*
 * Request body pairing a source path and a target path, sent as "from_path" and "to_path", plus an
 * overwrite flag.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileFromTo(
    @SerializedName("from_path") val fromPath: String,
    @SerializedName("to_path") val toPath: String,
    @SerializedName("overwrite") val overwrite: Boolean
)
