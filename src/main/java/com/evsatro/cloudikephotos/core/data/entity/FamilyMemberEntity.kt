/*
 * Holds one stored family member record and converts it into FamilyMemberItem, turning the raw
 * role string into a Role through Role.fromBackendType.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem

data class FamilyMemberEntity(
    var id: String,
    var name: String = "",
    var userId: Long = 0L,
    var familyId: String = "",
    var role: String
) {
    fun toFamilyMemberItem() = FamilyMemberItem(
        id, name, userId, familyId, FamilyMemberItem.Role.fromBackendType(role)
    )
}
