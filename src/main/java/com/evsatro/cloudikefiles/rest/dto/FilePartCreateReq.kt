/*
 * Gson request asking for upload part part_num under temp_path.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FilePartCreateReq(
    @SerializedName("temp_path") val tempPath: String,
    @SerializedName("part_num") val partNum: Int
)
