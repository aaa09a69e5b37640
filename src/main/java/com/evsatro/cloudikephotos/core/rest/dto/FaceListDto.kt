/*
 * Holds a list of faces parsed from JSON: the faces sit under an embedded object, with optional
 * links beside them.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class FaceListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
    @SerializedName("_links") val links: LinkDto? = null
) {
    data class Embedded(
        @SerializedName("faces") val faces: List<FaceDto> = emptyList()
    )
}
