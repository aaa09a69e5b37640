/*
 * Holds a shared link as the server's JSON describes it, mapped by Gson through the serialized
 * names. toSharedLinkEntity turns it into the local SharedLinkEntity for one album.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity
import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.gson.annotations.SerializedName

data class SharedLinkDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("created")
    val created: String = "",
    @SerializedName("updated")
    val updated: String = "",
    @SerializedName("access_type")
    val accessType: String = "",
    @SerializedName("expires")
    val expires: String? = "",
    @SerializedName("permission")
    val permission: String = "",
    @SerializedName("collaborators_count")
    val collaboratorsCount: Int = 0,
    @SerializedName("_links")
    val links: Links = Links()
) {
    /**
     * The album id comes from the caller because the payload carries none. A null expires or a
     * missing public_url becomes an empty string, while a missing self link stays null.
     */
    fun toSharedLinkEntity(albumId: String): SharedLinkEntity {
        return SharedLinkEntity(
            albumId = albumId,
            accessType = accessType,
            createdAt = created,
            updatedAt = updated,
            expires = expires ?: "",
            permission = permission,
            collaboratorsCount = collaboratorsCount,
            selfLink = links.self?.href,
            publicLink = links.publicUrl?.href ?: "",
        )
    }

    /**
     * Both links are nullable and default to null, so either may be absent from the payload.
     */
    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null,
        @SerializedName("public_url")
        val publicUrl: LinkDto? = null,
    )
}
