/*
 * Gson request body naming one collaborator to add to a share, with its permission.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.google.gson.annotations.SerializedName

data class AddCollaboratorDto(
    @SerializedName("phone_or_email") val phoneOrEmail: String,
    @SerializedName("permission") val permission: String,
)
