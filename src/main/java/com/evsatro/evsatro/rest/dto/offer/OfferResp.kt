/*
 * Top-level offers response: Gson reads "_embedded", then its "offers" array, into OfferDto
 * entries.
 */
package com.evsatro.evsatro.rest.dto.offer

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OfferResp(
    @SerializedName("_embedded") val _embedded: EmbeddedDto
)
