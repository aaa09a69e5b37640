/*
 * Describes one media item as Gson reads it from a JSON object, with @SerializedName binding each
 * Kotlin property to its JSON key. Timestamps, sizes and counts are plain numbers, while
 * description, checksum, client data, geo data and links may be null. The nested Links class
 * groups the item's related link objects found under "_links".
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default value, so Kotlin code that builds an item must pass at least an id.
 * Omitted numbers then start at 0, mediaType at an empty string, and nullable fields at null.
 */
data class MediaItemDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("created")
    val createdAt: Long = 0L,
    @SerializedName("updated")
    val updatedAt: Long = 0L,
    @SerializedName("deleted")
    val deletedAt: Long = 0L,
    @SerializedName("user_id")
    val userId: Long = 0L,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("created_original")
    val createdOriginal: Long = 0L,
    @SerializedName("type")
    val mediaType: String = "",
    @SerializedName("width")
    val width: Int = 0,
    @SerializedName("height")
    val height: Int = 0,
    @SerializedName("data_size")
    val dataSize: Long = 0L,
    @SerializedName("checksum")
    val checksum: String? = null,
    @SerializedName("_links")
    val links: Links? = null,
    @SerializedName("client_data")
    val clientData: ClientDataDto? = null,
    @SerializedName("geo")
    val geo: GeoDto? = null,
    @SerializedName("faces_count")
    val facesCount: Int = 0,
    @SerializedName("recognized_labels_count")
    val recognizedLabelsCount: Int = 0,
    @SerializedName("rating")
    val rating: Int = 0,
) {
    /**
     * Every relation is optional and declared with var, so a property stays null when its link is
     * absent, and it can be reassigned after the item is built.
     */
    data class Links(
        @SerializedName("self")
        var self: LinkDto? = null,
        @SerializedName("image_preview")
        var imagePreview: LinkDto? = null,
        @SerializedName("image_small")
        var imageSmall: LinkDto? = null,
        @SerializedName("image_middle")
        var imageMiddle: LinkDto? = null,
        @SerializedName("duplicates")
        var duplicates: LinkDto? = null,
        @SerializedName("faces")
        var faces: LinkDto? = null,
        @SerializedName("content")
        var content: LinkDto? = null,
        @SerializedName("recognized_labels")
        var recognizedLabels: LinkDto? = null,
    )
}
