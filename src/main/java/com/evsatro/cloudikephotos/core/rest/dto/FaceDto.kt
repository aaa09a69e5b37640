/*
 * A Gson-mapped detected face, with its identifier, links and coordinates.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class FaceDto(
    @SerializedName("face_id")
    val faceId: String,
    @SerializedName("_links")
    val links: Links,
    @SerializedName("coordinates")
    val coordinates: List<Int> = emptyList(),
) {
    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null,
        @SerializedName("find_faces")
        val findFaces: LinkDto
    )
}
