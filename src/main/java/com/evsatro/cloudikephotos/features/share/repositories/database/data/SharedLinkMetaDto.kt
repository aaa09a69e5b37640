/*
 * Holds the shared-link state for one album: its link, which may be null, and the album's
 * collaborators.
 */
package com.evsatro.cloudikephotos.features.share.repositories.database.data

import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkDto

data class SharedLinkMetaDto(
    val albumId: String,
    val sharedLink: SharedLinkDto?,
    val collaborators: List<CollaboratorDto>
)
