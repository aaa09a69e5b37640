/*
 * Gson model of one book as the server returns it. Timestamps stay raw strings here, and
 * toBookItem turns them into milliseconds.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

data class BookDto(
    @SerializedName("book_id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("created")
    val createdAt: String,
    @SerializedName("updated")
    val updatedAt: String,
    @SerializedName("cards_updated")
    val cardsUpdatedAt: String?,
    @SerializedName("cards_count")
    val cardsCount: Int,
    @SerializedName("cards_deleted_count")
    val deletedCardsCount: Int,
    @SerializedName("_links")
    val links: Links?
) {
    /**
     * Any link may be missing; toBookItem reads only the self and uncompletedUpdates hrefs.
     */
    data class Links(
        @SerializedName("self")
        val self: LinkDto?,
        @SerializedName("data")
        val data: LinkDto?,
        @SerializedName("updates")
        val updates: LinkDto?,
        @SerializedName("uncompleted_updates")
        val uncompletedUpdates: LinkDto?,
    )
}
