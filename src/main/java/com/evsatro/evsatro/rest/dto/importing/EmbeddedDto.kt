/*
 * Embedded section of account info, carrying the list of linked accounts.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EmbeddedDto(
    @SerializedName("linked_accounts") val linkedAccounts: List<LinkedAccountDto>
)
