/*
 * Import outcome read from JSON as a numeric status and a string code.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ImportResultDto(
    @SerializedName("status") val status: Int,
    @SerializedName("code") val code: String
)
