/*
 * Turns a BookDto into the core BookItem, parsing the date strings into milliseconds and keeping
 * only two link hrefs.
 */
@file:JvmName("BookDtoKt")

package com.evsatro.cloudikecontacts.rest.dto

import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.core.tools.DateTools

fun BookDto.toBookItem(): BookItem {
    val createdAt = DateTools.bookDateToMillis(this.createdAt)
    // BookItem.updatedAt holds the time the cards last changed, or the book's own update time when
    // the server sent no cards_updated.
    val cardsUpdatedAt =
        DateTools.bookDateToMillis(this.cardsUpdatedAt ?: this.updatedAt)
    return BookItem(
        id = this.id,
        name = this.name,
        cardsTotal = this.cardsCount,
        cardsDeleted = this.deletedCardsCount,
        createdAt = createdAt,
        updatedAt = cardsUpdatedAt,
        links = BookItem.Links(links?.self?.href, links?.uncompletedUpdates?.href)
    )
}
