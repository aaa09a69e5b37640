/*
 * Gson-mapped server response for one part of a storage object: the part id, an upload link
 * telling the client how to send that part's bytes, and optional hypermedia self link.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName
import java.util.HashMap

data class StorageObjPartGetResp(
    @SerializedName("id") val id: String,
    @SerializedName("upload_link") val uploadLink: UploadLink,
    @SerializedName("_links") val links: Links? = null
) {
    data class Links(
        @SerializedName("self") val self: LinkDto,
    )

    /**
     * The client issues the part upload with this URL and HTTP method, adding any headers and
     * parameters; either map is null when the server sends none.
     */
    data class UploadLink(
        @SerializedName("url") val url: String,
        @SerializedName("method") val method: String,
        @SerializedName("headers") val headers: HashMap<String, String>? = null,
        @SerializedName("parameters") val parameters: HashMap<String, String>? = null,
    )
}
