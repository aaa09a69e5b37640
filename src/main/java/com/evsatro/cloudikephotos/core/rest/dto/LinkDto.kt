/*
 * Link read from _links objects: an href target plus a templated flag that defaults to false.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class LinkDto(
    @SerializedName("href") var href: String,
    @SerializedName("templated") var template: Boolean = false,
)
