/*
 * Gson-parsed answer to a file-create request: where and how to upload, plus a URL to confirm
 * with. The fields headers, parameters and tempPath may come back null.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileCreateResp(
    @SerializedName("url") val uploadUrl: String,
    @SerializedName("method") val method: String,
    @SerializedName("headers") val headers: HashMap<String, String>?,
    @SerializedName("parameters") val parameters: HashMap<String, String>?,
    @SerializedName("confirm_url") val confirmUrl: String,
    @SerializedName("temp_path") val tempPath: String? = null
)
