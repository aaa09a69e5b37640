/*
 * Holds one page of the media items in an album, read from the "_embedded" and "_links" JSON
 * sections.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.data

import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.google.gson.annotations.SerializedName

data class AlbumPhotoListDto(
    @SerializedName("_embedded")
    val embedded: Embedded = Embedded(),
    @SerializedName("_links")
    val links: Links = Links()
) {
    data class Embedded(
        @SerializedName("items")
        val photos: List<MediaItemDto> = listOf()
    )

    data class Links(
        @SerializedName("next")
        val next: LinkDto? = null
    )
}
