/*
 * Gson request creating a folder at path, with Long created and modified values.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FolderCreateReq(
    @SerializedName("path") val path: String,
    @SerializedName("created") val createdAt: Long,
    @SerializedName("modified") val modifiedAt: Long
)
