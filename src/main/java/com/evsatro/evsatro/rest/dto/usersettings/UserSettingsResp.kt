/*
 * Settings response root; parsing descends from "_embedded" into its settings list.
 */
package com.evsatro.evsatro.rest.dto.usersettings

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UserSettingsResp(
    @SerializedName("_embedded") val embedded: EmbeddedDto
)
