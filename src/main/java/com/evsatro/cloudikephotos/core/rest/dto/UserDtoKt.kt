/*
 * Converts a UserDto into a UserItem by passing all sixteen fields by position, so their order
 * must match UserItem's constructor.
 */
@file:JvmName("UserDtoKt")

package com.evsatro.cloudikephotos.core.rest.dto

import com.evsatro.cloudikephotos.core.data.dto.UserItem

fun UserDto.toUserItem() = UserItem(
    id, name, role, createdAt, updatedAt, language, timeZone, region, isActive,
    lastLoginAt, lastActivityAt, deletedAt, contentDeletedAt, tenantId, quotaSize, storageSize
)
