/*
 * Value of one setting: flags, a display frequency, a subscriptions URL and access types.
 */
package com.evsatro.evsatro.rest.dto.usersettings

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ValueDto(
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("display_frequency") val displayFrequency: String,
    @SerializedName("subscriptions_url") val subscriptionsUrl: String,
    @SerializedName("auth_by_cookie") val authByCookie: Boolean,
    @SerializedName("enable_dropbox") val enableDropbox: Boolean,
    @SerializedName("enable_google_drive") val enableGDrive: Boolean,
    @SerializedName("access_types") val accessTypes: List<String>
)
