/*
 * Gson-mapped page of suggestions, split into address, album, calendar and label lists, with an
 * optional link to a next page.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson uses; keys
 * absent from the JSON therefore keep empty lists or a null next link.
 */
data class SuggestionListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
    @SerializedName("_links") val links: Links = Links()
) {
    data class Embedded(
        @SerializedName("address_suggestions") val addressSuggestions: List<CommonSuggestionDto> = emptyList(),
        @SerializedName("album_suggestions") val albumSuggestions: List<CommonSuggestionDto> = emptyList(),
        @SerializedName("calendar_suggestions") val calendarSuggestions: List<CommonSuggestionDto> = emptyList(),
        @SerializedName("label_suggestions") val labelSuggestions: List<CommonSuggestionDto> = emptyList()
    )

    data class Links(
        @SerializedName("next") val next: LinkDto? = null,
    )
}
