/*
 * Holds one page of an album listing, read from the "_embedded" and "_links" JSON sections.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.data

import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.gson.annotations.SerializedName

/**
 * Defaults make absent sections read as an empty album list and a null next link.
 */
data class AlbumListDto(
    @SerializedName("_embedded")
    val embedded: Embedded = Embedded(),
    @SerializedName("_links")
    val links: Links = Links()
) {
    data class Embedded(
        @SerializedName("albums")
        val albums: List<AlbumDto> = listOf()
    )

    data class Links(
        @SerializedName("next")
        val next: LinkDto? = null
    )
}
