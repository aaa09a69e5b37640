/*
 * Gson-mapped request body announcing a file to upload: its name, byte size and checksum, client
 * data with optional geo metadata, and a restore flag sent as given.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class UploadParamsDto(
    @SerializedName("file_name") val fileName: String,
    @SerializedName("size") val size: Long,
    @SerializedName("checksum") val checksum: String,
    @SerializedName("meta_data") val meta: Meta,
    @SerializedName("restore") val restore: Boolean,
) {
    data class Meta(
        @SerializedName("client_data") val clientData: ClientDataDto,
        @SerializedName("geo") val geo: GeoDto?,
    )
}
