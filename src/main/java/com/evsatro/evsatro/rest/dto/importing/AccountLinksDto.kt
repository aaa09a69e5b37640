/*
 * Holds the links section of account info, exposing the authorization link.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AccountLinksDto(
    @SerializedName("authorize_url") val authUrl: AccountLinkDto
)
