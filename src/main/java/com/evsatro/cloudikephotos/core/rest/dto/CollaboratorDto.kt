/*
 * Gson reads one collaborator record from JSON into this class, and toCollaboratorEntity turns it
 * into a stored entity tied to the album the caller supplies.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity
import com.google.gson.annotations.SerializedName

data class CollaboratorDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("created")
    val created: String,
    @SerializedName("updated")
    val updated: String,
    @SerializedName("phone_or_email")
    val phoneOrEmail: String,
    @SerializedName("permission")
    val permission: String,
    @SerializedName("firstOpened")
    val firstOpened: String,
    @SerializedName("_links")
    val links: Links = Links(),
) {

    /**
     * Copies the fields one by one, renaming the timestamps, and keeps only the href of the self
     * link. The cast to Links? lets a null links value fall through to a null selfLink. Gson can
     * leave that value null when it skips the constructor.
     */
    fun toCollaboratorEntity(albumId: String) = CollaboratorEntity(
        id = id,
        albumId = albumId,
        createdAt = created,
        updatedAt = updated,
        phoneOrEmail = phoneOrEmail,
        permission = permission,
        firstOpenedAt = firstOpened,
        selfLink = (links as Links?)?.self?.href
    )

    /**
     * The one link field defaults to null, so a record with no self link still maps.
     */
    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null
    )
}
