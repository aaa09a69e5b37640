/*
 * Describes a stored file or folder as read from JSON by Gson, with each SerializedName annotation
 * giving the wire key behind a Kotlin property. A folder's entries arrive in content as further
 * FileMetadata objects, so one instance can hold a whole tree. Nested types carry optional
 * thumbnail and video links and device details.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * Defaults take effect only when this is built from Kotlin code; since not every parameter has
 * one, there is no no-arg constructor for Gson to call.
 */
data class FileMetadata(
    @SerializedName("path")
    val path: String = "",

    @SerializedName("folder")
    val isDirectory: Boolean = false,

    @SerializedName("icon")
    val iconType: String = "",

    @SerializedName("bytes")
    val size: Long,

    @SerializedName("created")
    val createdAt: Long,

    @SerializedName("modified")
    val modifiedAt: Long,

    @SerializedName("version")
    val version: Long,

    @SerializedName("public_hash")
    val publicHash: String?,

    @SerializedName("public_hash_created_time")
    val publicHashCreatedAt: Long = 0L,

    @SerializedName("deleted")
    val isDeleted: Boolean = false,

    @SerializedName("client_data")
    val clientData: ClientData?,

    @SerializedName("extradata")
    val extraData: ExtraData?,

    @SerializedName("mime_type")
    val mimeType: String?,

    @SerializedName("content")
    val content: List<FileMetadata>? = emptyList()
) {
    data class ExtraData(
        @SerializedName("thumbnails")
        val thumbnails: Thumbnails?,
        @SerializedName("videos")
        val videos: Videos?
    )

    data class Thumbnails(
        @SerializedName("small")
        val small: Link?,
        @SerializedName("middle")
        val middle: Link?,
        @SerializedName("preview")
        val preview: Link?,
        @SerializedName("status")
        val status: String,
    )

    data class Videos(
        @SerializedName("vga")
        val vga: Link?,
        @SerializedName("status")
        val status: String
    )

    /**
     * Wraps one string under the key link, shared by thumbnails and videos.
     */
    data class Link(
        @SerializedName("link")
        val link: String
    )

    data class ClientData(
        @SerializedName("device_id")
        val deviceId: String?,
        @SerializedName("device_reference")
        val deviceRef: String?
    )
}
