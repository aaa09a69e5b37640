/*
 * Upload request body for creating a file, serialized by Gson under the snake-case names, so
 * createdAt goes out as "created". Callers may pass null for version and deviceReference, and
 * isMultipart defaults to true.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileCreateReq(
    @SerializedName("path") val path: String,
    @SerializedName("overwrite") val overwrite: Boolean,
    @SerializedName("version") val version: Long?,
    @SerializedName("created") val createdAt: Long,
    @SerializedName("modified") val modifiedAt: Long,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_reference") val deviceReference: String?,
    @SerializedName("size") val size: Long,
    @SerializedName("multipart") val isMultipart: Boolean = true
)
