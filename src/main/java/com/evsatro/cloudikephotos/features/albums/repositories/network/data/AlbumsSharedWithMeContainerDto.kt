/*
 * Holds a page of albums from a JSON response, with self and next links under "_links" and the
 * album list under "_embedded".
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.data

import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.gson.annotations.SerializedName

data class AlbumsSharedWithMeContainerDto(
    @SerializedName("_links")
    val links: Links,
    @SerializedName("_embedded")
    val embedded: Embedded,
) {
    /**
     * Either link may be missing from the response and is then left null.
     */
    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null,
        @SerializedName("next")
        val next: LinkDto? = null,
    )

    data class Embedded(
        @SerializedName("albums")
        val albums: List<AlbumDto>,
    )
}
