/*
 * Gson request body listing several paths to delete at once, with only_empty and without_trash
 * flags.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileMultiDeleteReq(
    @SerializedName("path") val path: List<String>,
    @SerializedName("only_empty") val onlyEmpty: Boolean,
    @SerializedName("without_trash") val withoutTrash: Boolean
)
