/*
 * Extension converters from the shared suggestion DTO into the four suggestion item types. Each
 * copies id, name, subType and lang as they are and converts both ISO timestamps to milliseconds
 * with DateUtil.isoTimeToMillisSafe.
 */
@file:JvmName("QueryChainBuilderKt")

package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.AddressSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.AlbumSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.CalendarSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.LabelSuggestionItem
import com.evsatro.cloudikephotos.core.rest.dto.CommonSuggestionDto
import com.evsatro.cloudikephotos.core.utils.DateUtil

/**
 * Only the target type differs between these converters. FetchSuggestions picks one per embedded
 * list, so an item's type depends on the list the DTO arrived in, not on its fields.
 */
internal fun CommonSuggestionDto.toAddressSugItem() = AddressSuggestionItem(
    id = id,
    name = name,
    subType = subType,
    lang = lang,
    createdAt = DateUtil.isoTimeToMillisSafe(createdAt),
    updatedAt = DateUtil.isoTimeToMillisSafe(updatedAt),
)

internal fun CommonSuggestionDto.toAlbumSugItem() = AlbumSuggestionItem(
    id = id,
    name = name,
    subType = subType,
    lang = lang,
    createdAt = DateUtil.isoTimeToMillisSafe(createdAt),
    updatedAt = DateUtil.isoTimeToMillisSafe(updatedAt),
)

internal fun CommonSuggestionDto.toCalendarSugItem() = CalendarSuggestionItem(
    id = id,
    name = name,
    subType = subType,
    lang = lang,
    createdAt = DateUtil.isoTimeToMillisSafe(createdAt),
    updatedAt = DateUtil.isoTimeToMillisSafe(updatedAt),
)

internal fun CommonSuggestionDto.toLabelSugItem() = LabelSuggestionItem(
    id = id,
    name = name,
    subType = subType,
    lang = lang,
    createdAt = DateUtil.isoTimeToMillisSafe(createdAt),
    updatedAt = DateUtil.isoTimeToMillisSafe(updatedAt),
)
