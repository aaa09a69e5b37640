/*
 * Gson-mapped conflict body from creating a storage object, whose detail wraps a media item.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.data

import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively, so a body without detail can still yield null despite the
 * non-null type.
 */
data class StorageObjectCreateResponseConflict(
    @SerializedName("code") val code: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("detail") val detail: Detail,
) {
    data class Detail(
        @SerializedName("item") val mediaItem: MediaItemDto
    )
}
