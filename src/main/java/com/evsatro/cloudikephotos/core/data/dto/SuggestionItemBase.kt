/*
 * Read-only fields shared by suggestion items, SuggestionItem among them.
 */
package com.evsatro.cloudikephotos.core.data.dto

interface SuggestionItemBase {
    val id: String
    val name: String
    val createdAt: Long
    val updatedAt: Long

    val subType: String

    val lang: String
}
