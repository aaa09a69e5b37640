/*
 * Holds a photo library summary read from JSON through Gson. It carries update markers for items
 * and trash as strings, counts and sizes for images, videos and trash, and optional links.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class PhotosSummaryDto(
    @SerializedName("items_updated") val itemsUpdatedAt: String,
    @SerializedName("trash_items_updated") val trashUpdatedAt: String,
    @SerializedName("storage_size") val storageSize: Long,
    @SerializedName("images_count") val imageCount: Int,
    @SerializedName("images_size") val totalImageSize: Long,
    @SerializedName("videos_count") val videoCount: Int,
    @SerializedName("videos_size") val totalVideoSize: Long,
    @SerializedName("trash_count") val trashCount: Int,
    @SerializedName("trash_size") val totalTrashSize: Long,
    @SerializedName("_links") val links: Links? = null
) {
    /**
     * Both the links block and its upload_item entry are nullable, so a summary without links
     * still maps and callers must check before using the link.
     */
    data class Links(
        @SerializedName("upload_item") var uploadItem: LinkDto? = null,
    )
}
