/*
 * Turns a stream of query strings into a stream of search result lists. Each string must first
 * survive a debounce. A string shorter than the minimum length yields an empty map, and a longer
 * one starts a FetchSearchResultsOnSubs fetch. switchMap disposes the running fetch when a newer
 * string arrives. Each resulting map is then expanded through SearchContentOnSubs.
 */
package com.evsatro.cloudikefiles.core.filebrowser.search

import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.rest.EvsatroService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.internal.operators.observable.ObservableCreate
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

object QueryChainBuilder {
    fun build(
        queryStringObservable: Observable<String>,
        path: String,
        types: List<String>?,
        createdAtFrom: Long?,
        createdAtTo: Long?,
        modifiedAtFrom: Long?,
        modifiedAtTo: Long?,
        authToken: String,
        evsatroService: EvsatroService,
        queryCfg: SearchQueryConfig
    ): Observable<List<FileItem>> {
        // Only a string followed by debounceTime milliseconds of quiet passes; with 300, typing
        // "ab" then "abc" 100 ms apart sends only "abc".
        return queryStringObservable.debounce(queryCfg.debounceTime, TimeUnit.MILLISECONDS)
            .switchMap { queryString ->
                if (queryString.length >= queryCfg.minQueryLength) {
                    Single.create(
                        FetchSearchResultsOnSubs(
                            queryString = queryString,
                            path = path,
                            types = types,
                            createdAtFrom = createdAtFrom,
                            createdAtTo = createdAtTo,
                            modifiedAtFrom = modifiedAtFrom,
                            modifiedAtTo = modifiedAtTo,
                            authToken = authToken,
                            evsatroService = evsatroService
                        )
                    ).toObservable()
                } else {
                    // Emitting an empty map keeps a too-short query flowing downstream instead of
                    // leaving the last results as the latest value.
                    Observable.just<Map<String, FileItem>>(LinkedHashMap())
                }
            }.flatMap { ObservableCreate(SearchContentOnSubs(it)) }
    }
}
