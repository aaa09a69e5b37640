/*
 * Album variant of SuggestionItem; as a data class, its equality and copy use all six overridden
 * fields.
 */
package com.evsatro.cloudikephotos.core.data.dto

import kotlinx.parcelize.Parcelize

@Parcelize
data class AlbumSuggestionItem(
    override val id: String,
    override val name: String,
    override val subType: String,
    override val lang: String,
    override val createdAt: Long,
    override val updatedAt: Long
) : SuggestionItem()
