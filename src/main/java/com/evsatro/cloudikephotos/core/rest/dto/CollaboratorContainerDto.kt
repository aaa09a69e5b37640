/*
 * Gson maps a paged collaborators response into this container: a maximum collaborator count, self
 * and next links, and the embedded list of collaborators.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class CollaboratorContainerDto(
    @SerializedName("max_collaborators_count")
    val maxCollaboratorsCount: Int,
    @SerializedName("_links")
    val links: Links,
    @SerializedName("_embedded")
    val embedded: Embedded,
) {
    /**
     * Both links default to null, so a missing link object or field leaves them unset.
     */
    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null,
        @SerializedName("next")
        val next: LinkDto? = null
    )

    data class Embedded(
        @SerializedName("collaborators")
        val collaborators: List<CollaboratorDto> = emptyList()
    )
}
