/*
 * Holds one family member read from JSON; id is the only field with no default, so every
 * constructor call must supply it.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class FamilyMemberDto(
    @SerializedName("id") val id: String,
    @SerializedName("role") val role: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("user_id") val userId: Long = 0L
)
