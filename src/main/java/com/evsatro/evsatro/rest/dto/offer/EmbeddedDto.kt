/*
 * Holds the "offers" array of an "_embedded" JSON object, one OfferDto per element.
 */
package com.evsatro.evsatro.rest.dto.offer

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EmbeddedDto(
    @SerializedName("offers") val offers: List<OfferDto>,
)
