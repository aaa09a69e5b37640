/*
 * Error reply carrying a code, a description and a detail block that wraps a media item under the
 * JSON key item.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class StorageObjCreateRespConflict(
    @SerializedName("code") val code: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("detail") val detail: Detail
) {
    data class Detail(
        @SerializedName("item") val mediaItem: MediaItemDto
    )
}
