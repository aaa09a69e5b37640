/*
 * Gson request renaming the item at path, sent under the JSON keys path and newname.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileRenameReq(
    @SerializedName("path") val path: String,
    @SerializedName("newname") val newName: String
)
