/*
 * Holds one file response decoded by Gson, where each SerializedName key, such as url or deleted,
 * fills a differently named Kotlin property.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field is non-null and has no default.
 */
data class FileGetResp(
    @SerializedName("url")
    val downloadUrl: String,

    @SerializedName("path")
    val path: String,

    @SerializedName("method")
    val method: String,

    @SerializedName("version")
    val version: Long,

    @SerializedName("size")
    val size: Long,

    @SerializedName("checksum")
    val checkSum: String,

    @SerializedName("created")
    val createdAt: Long,

    @SerializedName("modified")
    val modifiedAt: Long,

    @SerializedName("deleted")
    val isDeleted: Boolean,
)
