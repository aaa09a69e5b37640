/*
 * Gson model of a file's content metadata in which every field has a default. When the data link
 * is present, the PhotoItemContent mapper uses its href as dataUrl.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class MediaItemContentDto(
    @SerializedName("file_name") val fileName: String = "",
    @SerializedName("mime") val mimeType: String = "",
    @SerializedName("size") val size: Long = 0,
    @SerializedName("checksum") val checkSum: String = "",
    @SerializedName("_links") val links: Links? = null,
) {
    data class Links(
        @SerializedName("data") var data: LinkDto? = null,
    )
}
