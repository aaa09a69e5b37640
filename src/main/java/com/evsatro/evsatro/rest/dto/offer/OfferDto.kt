/*
 * Maps one offer entry: its "type" string and its "_links" object, which carries the offer_view
 * link.
 */
package com.evsatro.evsatro.rest.dto.offer

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OfferDto(
    @SerializedName("type") val type: String,
    @SerializedName("_links") val _links: OfferLinksDto,
)
