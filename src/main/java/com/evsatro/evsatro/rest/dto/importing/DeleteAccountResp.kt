/*
 * The JSON code is read into links and description into description; either may be null.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DeleteAccountResp(
    @SerializedName("code") val links: String?,
    @SerializedName("description") val description: String?
)
