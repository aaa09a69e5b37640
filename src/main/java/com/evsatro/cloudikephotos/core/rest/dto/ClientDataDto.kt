/*
 * Gson maps these fields to the snake_case JSON keys given. The checksum defaults to null.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class ClientDataDto(
    @SerializedName("device_reference")
    val deviceReference: String,
    @SerializedName("created")
    val createdAt: Long,
    @SerializedName("modified")
    val modifiedAt: Long,
    @SerializedName("checksum")
    val checksum: String? = null
)
