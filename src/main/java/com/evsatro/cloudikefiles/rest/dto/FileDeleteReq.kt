/*
 * Request body for deleting the file at path; withoutTrash is sent as "without_trash".
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileDeleteReq(
    @SerializedName("path") val path: String,
    @SerializedName("without_trash") val withoutTrash: Boolean
)
