/*
 * Room entity keeping one shared link per album id, since albumId is the primary key. It converts
 * the stored strings into the share feature's SharedLinkItem.
 */
package com.evsatro.cloudikephotos.core.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem

@Entity
data class SharedLinkEntity(
    @PrimaryKey
    var albumId: String = "",
    var accessType: String? = null,
    var createdAt: String = "",
    var updatedAt: String = "",
    var expires: String = "",
    var permission: String = "",
    var collaboratorsCount: Int? = null,
    var selfLink: String? = null,
    var publicLink: String = "",
    var isExist: Boolean = true,
    var isMyOwn: Boolean = true,
) {
    /**
     * Passes the fields by position, and selfLink, isExist and isMyOwn are left out of the result.
     */
    fun toSharedLinkItem(): SharedLinkItem {
        // Matches the stored string against each enum entry's value, and a string matching no
        // entry gives null.
        val accessTypeEnum = SharedLinkItem.Type.values().find { it.value == accessType }
        val permissionEnum = SharedLinkItem.Permission.values().find { it.value == permission }
        return SharedLinkItem(
            albumId, accessTypeEnum, createdAt, updatedAt, expires, permissionEnum,
            collaboratorsCount, publicLink
        )
    }
}
