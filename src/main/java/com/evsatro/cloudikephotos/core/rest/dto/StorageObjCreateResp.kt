/*
 * Reply to storage object creation, giving the object's id, name, multipart flag and client data,
 * plus a links block.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class StorageObjCreateResp(
    @SerializedName("id") val id: String,
    @SerializedName("multipart_upload") val multipartUpload: Boolean,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("client_data") val clientData: ClientDataDto,
    @SerializedName("_links") val links: Links
) {
    /**
     * self is non-null, but part is nullable and defaults to null, so callers must check it before
     * use.
     */
    data class Links(
        @SerializedName("self") val self: LinkDto,
        @SerializedName("part") val part: LinkDto? = null
    )
}
