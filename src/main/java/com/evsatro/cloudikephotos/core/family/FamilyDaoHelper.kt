/*
 * Converts backend family and member DTOs into database entities and swaps them into the DAO in
 * one pass. The public method reads the stored family, maps the DTOs, empties both tables, inserts
 * the new rows, and then reports whether the family identity changed. Callers can use that flag to
 * drop data tied to the previous family. It opens no transaction itself, so any atomicity comes
 * from the caller.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity
import com.evsatro.cloudikephotos.core.rest.dto.FamilyDto
import com.evsatro.cloudikephotos.core.rest.dto.FamilyMemberDto

object FamilyDaoHelper {

    private const val TAG = "PhFamilyDaoHlp"

    //----------------------------------------------------------------------------------------------
    private fun toFamilyEntity(familyDto: FamilyDto): FamilyEntity {
        // Field-for-field copy: the entity holds exactly what the backend sent, with no defaults
        // filled in here.
        return familyDto.run {
            FamilyEntity(
                id = id,
                name = name,
                isOpened = isOpened,
                ownerId = ownerId,
                sharedUserId = sharedUserId,
                createdAt = createdAt,
                updatedAt = updatedAt,
                inviteHash = inviteHash,
                inviteExpiresAt = inviteExpiresAt
            )
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun toFamilyMemberEntity(memberDto: FamilyMemberDto, familyId: String): FamilyMemberEntity {
        // The family id comes from the caller rather than from the member DTO, so every member row
        // is tied to the family being stored.
        return FamilyMemberEntity(
            id = memberDto.id,
            name = memberDto.name,
            userId = memberDto.userId,
            familyId = familyId,
            role = memberDto.role
        )
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Replaces the stored family and its members with the backend data.
     * Returns true when the stored family id differs from the new one.
     */
    fun updateFamilyFromBackend(
        family: FamilyDto,
        members: List<FamilyMemberDto>,
        familyDao: FamilyDao,
    ): Boolean {
        var isFamilyChanged = false

        Logger.main().v(TAG, "Updating family: $family, members: $members")

        // Read before the deletes below; afterwards the old id would be gone and every update
        // would look like a change.
        val oldFamilyEntity = familyDao.getFamily()
        val familyEntity = toFamilyEntity(family)
        val membersEntity = members.map { member -> toFamilyMemberEntity(member, familyEntity.id) }

        familyDao.deleteAllFamilies()
        familyDao.deleteAllFamilyMembers()

        familyDao.insertFamilyIgnoreExisting(familyEntity)
        familyDao.insertFamilyMembersIgnoreExisting(membersEntity)

        // A first sync with nothing stored compares null against the new id, so it counts as a
        // change.
        if (oldFamilyEntity?.id != family.id) {
            Logger.main().v(TAG, "Family has changed, old id: ${oldFamilyEntity?.id}, new id: ${family.id}")
            isFamilyChanged = true
        } else {
            Logger.main().v(TAG, "Family not changed, id: ${family.id}")
        }

        return isFamilyChanged
    }
}
