/*
 * Gson-mapped response to creating a storage object, carrying its id, file name, client data, a
 * multipart flag and links.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.data

import com.evsatro.cloudikephotos.core.rest.dto.ClientDataDto
import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.gson.annotations.SerializedName

data class StorageObjectCreateResponse(
    @SerializedName("id") val id: String,
    @SerializedName("multipart_upload") val multipartUpload: Boolean,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("client_data") val clientData: ClientDataDto,
    @SerializedName("_links") val links: Links,
) {
    /**
     * part is nullable, so callers must check it before following a part link.
     */
    data class Links(
        @SerializedName("self") val self: LinkDto,
        @SerializedName("part") val part: LinkDto? = null,
    )
}
