/*
 * Request body that Gson serializes to create an album, with shared_edit sent as false unless set.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.data

import com.google.gson.annotations.SerializedName

data class AlbumCreateBody(
    @SerializedName("description")
    val description: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("shared_edit")
    val isShareEdit: Boolean = false
)
