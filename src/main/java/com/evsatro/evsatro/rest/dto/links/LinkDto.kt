/*
 * Gson maps a JSON object's "href" key to a nullable link target string.
 */
package com.evsatro.evsatro.rest.dto.links

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LinkDto(
    @SerializedName("href") val href: String?,
)
