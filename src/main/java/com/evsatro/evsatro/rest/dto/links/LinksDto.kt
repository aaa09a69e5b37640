/*
 * Gson maps each named link relation under a response's "_links" object to a LinkDto, and a key
 * missing from the JSON leaves its nullable property null.
 */
package com.evsatro.evsatro.rest.dto.links

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LinksDto(
    @SerializedName("offers") val offers: LinkDto?,
    @SerializedName("provisioner") val provisioner: LinkDto?,
    @SerializedName("clp_otp_tokens") val clpOtpTokens: LinkDto?,
    @SerializedName("reserve_phone") val reservePhone: LinkDto?,
    @SerializedName("requests") val requests: LinkDto?,
    @SerializedName("mobile_id") val mobileId: LinkDto?,
    @SerializedName("self") val self: LinkDto?,
)
