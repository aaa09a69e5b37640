/*
 * Holds an album as read from the backend with Gson, along with its embedded cover and share data
 * and its set of links. coverMediaItems and requiredCoversCount apply the same test on type and
 * smartAlgorithm. A seasons smart album therefore takes its covers from the cover_items list and
 * needs three. Any other album takes the single cover_item and needs one.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.data

import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkDto
import com.google.gson.annotations.SerializedName

data class AlbumDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("created")
    val createdAt: Long = 0,
    @SerializedName("updated")
    val updatedAt: Long = 0,
    @SerializedName("description")
    val description: String? = null,

    @SerializedName("type")
    val type: String = "",
    @SerializedName("smart_alg")
    val smartAlgorithm: String = "",
    @SerializedName("items_count")
    val itemsCount: Int = 0,
    @SerializedName("first_photo_created")
    val firstPhotoCreatedAt: Long = 0,
    @SerializedName("last_photo_created")
    val lastPhotoCreatedAt: Long = 0,
    @SerializedName("shared_hash")
    val sharedHash: String? = null,
    @SerializedName("shared_edit")
    val isSharedForEdit: Boolean = false,

    @SerializedName("_embedded")
    val embedded: Embedded? = null,
    @SerializedName("_links")
    val links: Links? = null
) {
    /**
     * Missing embedded data gives an empty list rather than null. For example, a seasons album
     * that arrives with two cover items returns two, one short of requiredCoversCount.
     */
    val coverMediaItems: List<MediaItemDto>
        get() = if (type == AlbumItem.AlbumType.SMART.backendType && smartAlgorithm == AlbumItem.SmartAlgorithm.SEASONS.value) {
            embedded?.coverItems.orEmpty()
        } else {
            // Wraps the single cover in a one-element list so that both branches return the same
            // type.
            embedded?.cover?.let { listOf(it) }.orEmpty()
        }

    /**
     * Keep the same condition as coverMediaItems. This is how many covers the album needs, not
     * how many arrived: 3 for seasons smart albums, 1 otherwise.
     */
    val requiredCoversCount: Int
        get() = if (type == AlbumItem.AlbumType.SMART.backendType && smartAlgorithm == AlbumItem.SmartAlgorithm.SEASONS.value) {
            3
        } else {
            1
        }

    /**
     * Cover and share data nested under the _embedded key.
     */
    data class Embedded(
        @SerializedName("cover_item")
        val cover: MediaItemDto,
        @SerializedName("cover_items")
        val coverItems: List<MediaItemDto>,
        @SerializedName("share")
        val share: SharedLinkDto
    )

    /**
     * Link entries read from the _links key, each of which may be absent.
     */
    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null,
        @SerializedName("share")
        val share: LinkDto? = null,
        @SerializedName("set_share")
        val setShare: LinkDto? = null,
        @SerializedName("shared_link")
        val shared: LinkDto? = null,
        @SerializedName("items")
        val items: LinkDto? = null,
        @SerializedName("operations")
        val operations: LinkDto? = null
    )
}
