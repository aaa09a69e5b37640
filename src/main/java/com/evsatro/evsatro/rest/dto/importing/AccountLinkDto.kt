/*
 * Wraps one link object whose only field is its href string.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AccountLinkDto(
    @SerializedName("href") val href: String
)
