/*
 * Holds one stored family record, with timestamps and owner or user ids as Long values and
 * optional invite data, and converts it into the FamilyItem model.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.core.data.dto.FamilyItem

data class FamilyEntity(
    var id: String,
    var name: String = "",
    var ownerId: Long = 0L,
    var isOpened: Boolean = false,
    var sharedUserId: Long = 0L,
    var createdAt: Long = 0L,
    var updatedAt: Long = 0L,
    var inviteHash: String? = null,
    var inviteExpiresAt: Long? = null
) {
    /**
     * Arguments are passed by position, so their order must follow FamilyItem's constructor
     * parameters.
     */
    fun toFamilyItem() = FamilyItem(
        id, name, ownerId, isOpened, sharedUserId, createdAt, updatedAt, inviteHash, inviteExpiresAt
    )
}
