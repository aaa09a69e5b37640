/*
 * Bundles a shared link with collaborator and invitation counts and the caught exceptions.
 */
package com.evsatro.cloudikephotos.features.share.data

data class ShareOperationResult(
    val sharedLinkItem: SharedLinkItem,
    val totalCollaboratorCount: Int,
    val invitationsSent: Int,
    val caughtExceptions: List<Throwable>,
)
