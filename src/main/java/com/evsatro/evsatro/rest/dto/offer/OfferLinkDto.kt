/*
 * Holds the "href" target of an offer's "offer_view" link, declared non-null unlike LinkDto.
 */
package com.evsatro.evsatro.rest.dto.offer

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OfferLinkDto(
    @SerializedName("href") val href: String,
)
