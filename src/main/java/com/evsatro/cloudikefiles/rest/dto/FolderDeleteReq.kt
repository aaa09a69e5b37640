/*
 * Gson request deleting a single folder path, with the same only_empty and without_trash flags as
 * the multi-path delete.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FolderDeleteReq(
    @SerializedName("path") val path: String,
    @SerializedName("only_empty") val onlyEmpty: Boolean,
    @SerializedName("without_trash") val withoutTrash: Boolean
)
