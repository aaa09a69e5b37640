/*
 * Holds one stored collaborator record for an album and converts it into the share feature's two
 * models. Both conversions turn the stored permission string into a matching Permission constant.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.features.share.data.CollaboratorItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem

data class CollaboratorEntity(
    var id: String = "",
    var albumId: String = "",
    var createdAt: String = "",
    var updatedAt: String = "",
    var phoneOrEmail: String = "",
    var permission: String = "",
    var firstOpenedAt: String? = null,
    var selfLink: String? = null,
    var isExist: Boolean = true,
) {
    /**
     * Permission is resolved by scanning Permission.values() for the first entry whose value
     * equals the stored string; if none matches, first throws NoSuchElementException, and
     * toCollaboratorItem below behaves the same way.
     */
    fun toCollaborator() = SharedLinkItem.Collaborator(
        phoneOrEmail, SharedLinkItem.Permission.values().first { it.value == permission }
    )

    fun toCollaboratorItem() = CollaboratorItem(
        id, createdAt, updatedAt, phoneOrEmail, SharedLinkItem.Permission.values().first { it.value == permission }, firstOpenedAt
    )
}
