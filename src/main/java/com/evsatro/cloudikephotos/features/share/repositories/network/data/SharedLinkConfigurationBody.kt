/*
 * Gson body for updating a shared link's settings; every field is nullable, and by default Gson
 * leaves null fields out of the JSON.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.google.gson.annotations.SerializedName

data class SharedLinkConfigurationBody(
    @SerializedName("access_type") val accessType: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("expires") val expires: String?,
    @SerializedName("permission") val permission: String?
)
