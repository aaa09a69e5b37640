/*
 * JSON body for createPhotoStorageObject describing the file to store: name, size, checksum,
 * optional location, multipart flag, client data and restore flag. The default Gson instance omits
 * null fields, so without a location no geo key is sent.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.data

import com.evsatro.cloudikephotos.core.rest.dto.ClientDataDto
import com.evsatro.cloudikephotos.core.rest.dto.GeoDto
import com.google.gson.annotations.SerializedName

data class CreateStorageObjectRequest(
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("checksum")
    val checksum: String,
    @SerializedName("geo")
    val geo: GeoDto?,
    @SerializedName("multipart_upload")
    val multipartUpload: Boolean,
    @SerializedName("client_data")
    val clientData: ClientDataDto,
    @SerializedName("restore")
    val restore: Boolean
)
