/*
 * Holds one user record as read from the REST API, and Gson fills each property from the JSON key
 * named in its @SerializedName. Every parameter has a default, so Kotlin adds a no-argument
 * constructor. A key missing from the JSON then leaves 0, an empty string or false in that
 * property.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class UserDto(
    @SerializedName("id")
    val id: Long = 0,

    @SerializedName("name")
    val name: String = "",

    @SerializedName("role")
    val role: String = "",

    @SerializedName("created")
    val createdAt: Long = 0,

    @SerializedName("updated")
    val updatedAt: Long = 0,

    @SerializedName("lang")
    val language: String = "",

    @SerializedName("timezone")
    val timeZone: String = "",

    @SerializedName("region")
    val region: String = "",

    @SerializedName("is_active")
    val isActive: Boolean = false,

    @SerializedName("last_login")
    val lastLoginAt: Long = 0,

    @SerializedName("last_activity")
    val lastActivityAt: Long = 0,

    @SerializedName("deleted")
    val deletedAt: Long = 0,

    @SerializedName("content_deleted")
    val contentDeletedAt: Long = 0,

    @SerializedName("tenant_id")
    val tenantId: Long = 0,

    @SerializedName("quota_size")
    val quotaSize: Long = 0,

    @SerializedName("storage_size")
    val storageSize: Long = 0
)
