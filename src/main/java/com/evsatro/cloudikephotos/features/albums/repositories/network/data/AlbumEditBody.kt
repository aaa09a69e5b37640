/*
 * Request body for editing an album's description or type, with either left null when not given.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.data

import com.google.gson.annotations.SerializedName

data class AlbumEditBody(
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("type")
    val type: String? = null
)
