/*
 * Turns one suggestion query into a single network request and maps the response's four embedded
 * lists into a SuggestionContainer of app-side items, with one converter per list.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.core.rest.EvsatroService

import io.reactivex.Single

internal object FetchSuggestions {
    fun createSingle(
        queryString: String,
        userId: String,
        authToken: String,
        evsatroService: EvsatroService,
        queryCfg: SuggestionQueryConfig
    ): Single<SuggestionContainer> {
        // Arguments follow the service signature: token, the config's language, user id, then the
        // query. No error handling is added, so a failed request reaches the subscriber as an
        // error.
        return evsatroService.getSuggestions(
            authToken,
            queryCfg.lang,
            userId,
            queryString,
        )
            .map { dto ->
                SuggestionContainer(
                    addressSuggestions = dto.embedded.addressSuggestions.map { it.toAddressSugItem() },
                    albumSuggestions = dto.embedded.albumSuggestions.map { it.toAlbumSugItem() },
                    calendarSuggestions = dto.embedded.calendarSuggestions.map { it.toCalendarSugItem() },
                    labelSuggestions = dto.embedded.labelSuggestions.map { it.toLabelSugItem() },
                )
            }
    }
}
