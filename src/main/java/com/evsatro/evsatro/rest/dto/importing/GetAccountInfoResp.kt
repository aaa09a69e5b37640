/*
 * Account info response pairing the links section with the embedded linked-accounts list.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GetAccountInfoResp(
    @SerializedName("_links") val links: AccountLinksDto,
    @SerializedName("_embedded") val embedded: EmbeddedDto
)
