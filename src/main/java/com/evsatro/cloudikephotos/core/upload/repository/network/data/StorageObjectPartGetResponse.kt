/*
 * Gson-mapped response for a part: its id, an upload link describing the URL, HTTP method, headers
 * and parameters for sending bytes, and an optional self link.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.data

import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.gson.annotations.SerializedName

import java.util.HashMap

data class StorageObjectPartGetResponse(
    @SerializedName("id") val id: String,
    @SerializedName("upload_link") val uploadLink: UploadLink,
    @SerializedName("_links") val links: Links? = null,
) {
    /**
     * headers and parameters are null when the JSON omits them, which differs from an empty map.
     */
    data class UploadLink(
        @SerializedName("url") val url: String,
        @SerializedName("method") val method: String,
        @SerializedName("headers") val headers: HashMap<String, String>? = null,
        @SerializedName("parameters") val parameters: HashMap<String, String>? = null,
    )
    data class Links(@SerializedName("self") val self: LinkDto)
}
