/*
 * Gson model of one page of a book list: the books sit under _embedded, and a next link points to
 * the following page.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

data class BookListDto(
    @SerializedName("_embedded") val embedded: Embedded,
    @SerializedName("_links") val links: Links
) {
    data class Embedded(@SerializedName("books") val books: List<BookDto> = emptyList())
    data class Links(@SerializedName("next") val next: LinkDto)
}
