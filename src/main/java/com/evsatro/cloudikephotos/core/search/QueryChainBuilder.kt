/*
 * Builds a reactive chain that turns a stream of typed query strings into suggestion results.
 * Input is debounced by the configured time and repeats are dropped. Each new query switches to a
 * fresh request, so responses for stale queries are discarded. Queries shorter than the configured
 * minimum are sent as an empty query, and the last successful result of that query is cached on
 * the builder and returned in place of an error.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.core.rest.EvsatroService

import java.util.concurrent.TimeUnit

import io.reactivex.schedulers.Schedulers

import io.reactivex.Observable

class QueryChainBuilder {

    /**
     * Starts as four empty lists, so a failed empty-query request before any success still yields
     * an empty container.
     */
    private var emptyQueryCache: SuggestionContainer = SuggestionContainer(
        addressSuggestions = emptyList(),
        albumSuggestions = emptyList(),
        calendarSuggestions = emptyList(),
        labelSuggestions = emptyList(),
    )

    fun build(
        queryStringObservable: Observable<String>,
        userId: String,
        authToken: String,
        evsatroService: EvsatroService,
        queryCfg: SuggestionQueryConfig,
    ): Observable<SuggestionContainer> {
        return queryStringObservable
            .debounce(queryCfg.debounceTime, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .switchMap {
                buildSuggestionQuery(
                    queryStr = it,
                    queryCfg = queryCfg,
                    userId = userId,
                    authToken = authToken,
                    evsatroService = evsatroService,
                    builder = this,
                )
            }
    }

    companion object {
        private fun buildSuggestionQuery(
            queryStr: String,
            queryCfg: SuggestionQueryConfig,
            userId: String,
            authToken: String,
            evsatroService: EvsatroService,
            builder: QueryChainBuilder,
        ): Observable<SuggestionContainer> {
            // With minQueryLength 3, "ca" is sent as an empty query while "cat" is sent as typed.
            // Errors on full-length queries are not caught here and pass through switchMap to the
            // returned Observable.
            val netObservable = if (queryStr.length >= queryCfg.minQueryLength) {
                FetchSuggestions.createSingle(
                    queryString = queryStr,
                    userId = userId,
                    authToken = authToken,
                    evsatroService = evsatroService,
                    queryCfg = queryCfg,
                ).toObservable()
            } else {
                FetchSuggestions.createSingle(
                    queryString = "",
                    userId = userId,
                    authToken = authToken,
                    evsatroService = evsatroService,
                    queryCfg = queryCfg,
                ).doOnSuccess { builder.emptyQueryCache = it }
                    .toObservable()
                    .onErrorReturnItem(builder.emptyQueryCache)
            }

            // Each request is subscribed on the io scheduler, so the network call does not run on
            // the thread that emitted the query.
            return netObservable
                .subscribeOn(Schedulers.io())
        }
    }
}
