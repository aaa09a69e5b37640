/*
 * Maps the "values" array inside "_embedded" to a list of settings.
 */
package com.evsatro.evsatro.rest.dto.usersettings

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EmbeddedDto(
    @SerializedName("values") val settings: List<SettingDto>
)
