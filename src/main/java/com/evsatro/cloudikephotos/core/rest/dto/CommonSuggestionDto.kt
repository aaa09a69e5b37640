/*
 * A Gson-mapped suggestion record with its tokens and reference counts. The timestamps are kept as
 * raw strings.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys differ from the property names: subtype, created, updated, refs_count and
 * live_refs_count.
 */
data class CommonSuggestionDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
    @SerializedName("subtype") val subType: String,
    @SerializedName("created") val createdAt: String,
    @SerializedName("updated") val updatedAt: String,
    @SerializedName("user_id") val userId: Long,
    @SerializedName("lang") val lang: String,
    @SerializedName("tokens") val tokens: List<String>,
    @SerializedName("refs_count") val refCount: Int,
    @SerializedName("live_refs_count") val liveRefCount: Int
)
