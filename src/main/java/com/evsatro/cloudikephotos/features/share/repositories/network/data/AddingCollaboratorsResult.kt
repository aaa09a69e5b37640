/*
 * Tallies a batch of collaborator additions: how many were attempted, which succeeded, and the
 * errors caught along the way.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto

data class AddingCollaboratorsResult(
    val totalCollaboratorCount: Int,
    val successfulCollaborators: List<CollaboratorDto>,
    val caughtExceptions: List<Throwable>,
) {
    companion object {
        /**
         * Starting value with no attempts, no successes and no errors.
         */
        fun empty() = AddingCollaboratorsResult(
            totalCollaboratorCount = 0,
            successfulCollaborators = emptyList(),
            caughtExceptions = emptyList(),
        )
    }
}
