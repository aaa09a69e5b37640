/*
 * Gson reads a response whose "_links" object holds the LinksDto link relations.
 */
package com.evsatro.evsatro.rest.dto.links

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LinksResp(
    @SerializedName("_links") val links: LinksDto,
)
