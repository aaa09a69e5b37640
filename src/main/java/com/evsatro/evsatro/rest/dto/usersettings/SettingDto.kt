/*
 * One settings entry: a path string paired with its parsed value object.
 */
package com.evsatro.evsatro.rest.dto.usersettings

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SettingDto constructor(
    @SerializedName("path") val path: String,
    @SerializedName("value") val value: ValueDto
)
