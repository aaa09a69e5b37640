/*
 * Gson-mapped user storage info: links, timestamps kept as raw strings, phone details, free
 * percentage, quota and storage sizes.
 */
package com.evsatro.evsatro.rest.dto.cloudplus

import androidx.annotation.Keep
import com.evsatro.evsatro.rest.dto.links.LinksDto
import com.google.gson.annotations.SerializedName

@Keep
data class CloudPlusUserInfoResp(
    @SerializedName("_links") val links: LinksDto,
    @SerializedName("created") val created: String,
    @SerializedName("free_percent") val freePercent: Double,
    @SerializedName("last_activity") val lastActivity: String,
    @SerializedName("last_login") val lastLogin: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("phone_type") val phoneType: String,
    @SerializedName("quota_size") val quotaSize: Long,
    @SerializedName("reserve_phone") val reservePhone: String,
    @SerializedName("storage_size") val storageSize: Long
)
