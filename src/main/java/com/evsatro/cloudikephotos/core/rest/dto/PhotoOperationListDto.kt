/*
 * Gson-mapped page of photo operations shaped like the media item page; the defaults give no
 * operations and a null next link.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class PhotoOperationListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
    @SerializedName("_links") val links: Links = Links(next = null),
) {
    data class Embedded(
        @SerializedName("operations") val operations: List<PhotoOperationDto> = emptyList()
    )

    data class Links(
        @SerializedName("next") val next: LinkDto?
    )
}
