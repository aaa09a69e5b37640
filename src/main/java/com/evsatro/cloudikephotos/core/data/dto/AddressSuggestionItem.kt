/*
 * Address variant of SuggestionItem: a data class that only supplies values for the six fields the
 * base declares.
 */
package com.evsatro.cloudikephotos.core.data.dto

import kotlinx.parcelize.Parcelize

@Parcelize
data class AddressSuggestionItem(
    override val id: String,
    override val name: String,
    override val subType: String,
    override val lang: String,
    override val createdAt: Long,
    override val updatedAt: Long
) : SuggestionItem()
