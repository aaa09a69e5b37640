/*
 * Wraps a JSON list of MediaItemDto entries found under _embedded.items, along with a self link.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class PhotoDuplicateListDto(
    @SerializedName("_embedded")
    val embedded: Embedded = Embedded(),
    @SerializedName("_links")
    val links: Links = Links(),
) {
    /**
     * Defaults to an empty list rather than null.
     */
    data class Embedded(
        @SerializedName("items")
        val photos: List<MediaItemDto> = listOf(),
    )

    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null
    )
}
