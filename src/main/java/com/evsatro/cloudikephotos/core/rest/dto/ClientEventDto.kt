/*
 * Gson maps a resource URL with its event counters. Each counter defaults to null, and Gson leaves
 * null fields out of its output by default.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class ClientEventDto(
    @SerializedName("resource_url")
    val url: String,
    @SerializedName("counters")
    val counters: CountersDto
) {
    data class CountersDto(
        @SerializedName("open")
        val open: Int? = null,
        @SerializedName("view")
        val view: Int? = null,
        @SerializedName("send")
        val send: Int? = null,
    )
}
