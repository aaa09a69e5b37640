/*
 * Request body for creating a storage object: name, size, checksum, client data, optional geo and
 * flags for multipart upload and restore, each mapped to its snake_case JSON key.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class StorageObjCreateReq(
    @SerializedName("multipart_upload") val multipartUpload: Boolean,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("size") val size: Long,
    @SerializedName("checksum") val checksum: String,
    @SerializedName("client_data") val clientData: ClientDataDto,
    @SerializedName("geo") val geo: GeoDto?,
    @SerializedName("restore") val restore: Boolean,
)
