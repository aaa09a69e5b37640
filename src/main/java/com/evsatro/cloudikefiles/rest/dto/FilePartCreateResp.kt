/*
 * Gson response telling how to send one upload part: the url, the HTTP method, and headers and
 * parameters maps that may be null.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FilePartCreateResp(
    @SerializedName("url") val uploadUrl: String,
    @SerializedName("method") val method: String,
    @SerializedName("headers") val headers: HashMap<String, String>?,
    @SerializedName("parameters") val parameters: HashMap<String, String>?
)
