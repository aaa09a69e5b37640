/*
 * Maps an offer's "_links" object, reading only its "offer_view" key into OfferLinkDto.
 */
package com.evsatro.evsatro.rest.dto.offer

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OfferLinksDto(
    @SerializedName("offer_view") val offer_view: OfferLinkDto,
)
