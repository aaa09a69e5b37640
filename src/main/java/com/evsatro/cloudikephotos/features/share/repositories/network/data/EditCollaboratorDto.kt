/*
 * Pairs a collaborator's self link with the permission to set for them.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem

data class EditCollaboratorDto(
    val selfLink: String,
    val permission: SharedLinkItem.Permission,
)
