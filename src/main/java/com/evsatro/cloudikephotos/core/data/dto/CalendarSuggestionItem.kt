/*
 * Calendar variant of SuggestionItem, with the same six overridden fields as the other suggestion
 * kinds.
 */
package com.evsatro.cloudikephotos.core.data.dto

import kotlinx.parcelize.Parcelize

@Parcelize
data class CalendarSuggestionItem(
    override val id: String,
    override val name: String,
    override val subType: String,
    override val lang: String,
    override val createdAt: Long,
    override val updatedAt: Long
) : SuggestionItem()
