/*
 * Fetches every page of one search query from the backend on the subscribing thread and merges the
 * items into one insertion-ordered map keyed by path, which it hands to a Reactive Single.
 * subscribe runs fetchResult and reports its map or any thrown error to the emitter. fetchResult
 * requests pages of 500 and moves the offset forward by the number of items each page returned. It
 * stops when a page is marked last, when a page fails, or when the subscriber has disposed. A
 * failed page is turned into an empty last page, so the items gathered before it are still
 * emitted.
 */
package com.evsatro.cloudikefiles.core.filebrowser.search

import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.rest.EvsatroService
import com.evsatro.cloudikefiles.rest.blockingGetUnwrap
import com.evsatro.cloudikefiles.rest.dto.SearchResult
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikelog.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.util.LinkedHashMap

/**
 * Every subscription starts a new paged fetch, and each page request uses these same filters and
 * token exactly as given.
 */
internal class FetchSearchResultsOnSubs(
    private val queryString: String,
    private val path: String,
    private val types: List<String>?,
    private val createdAtFrom: Long?,
    private val createdAtTo: Long?,
    private val modifiedAtFrom: Long?,
    private val modifiedAtTo: Long?,
    private val authToken: String,
    private val evsatroService: EvsatroService
) : SingleOnSubscribe<Map<String, FileItem>> {

    override fun subscribe(emitter: SingleEmitter<Map<String, FileItem>>) {
        Logger.main().v(TAG, "Start reading search result for '$queryString'")
        try {
            // fetchResult blocks this thread until paging ends; page failures are absorbed there,
            // so a successful result here may still be partial.
            val result = fetchResult(emitter)
            emitter.onSuccess(result)
        } catch (e: Throwable) {
            emitter.onError(e)
        } finally {
            Logger.main().i(TAG, "Finished reading from backend")
        }
    }

    private fun fetchResult(emitter: SingleEmitter<Map<String, FileItem>>): Map<String, FileItem> {
        // Insertion order follows arrival across pages; a path seen twice keeps its first position
        // but holds the later item.
        return LinkedHashMap<String, FileItem>().also { map ->
            var offset: Int = 0
            do {
                // After withRetry gives up, onErrorReturnItem turns the error into an empty last
                // page; this catch covers what the blocking get throws itself, such as
                // InterruptedException.
                val result: SearchResult = try {
                    evsatroService.search(
                        authToken,
                        queryString,
                        path,
                        types,
                        createdAtFrom,
                        createdAtTo,
                        modifiedAtFrom,
                        modifiedAtTo,
                        offset,
                        500
                    ).withRetry()
                        .doOnError { e -> Logger.main().e(TAG, "Error received ${e.message}") }
                        .onErrorReturnItem(SearchResult(isLastPage = true))
                        .subscribeOn(Schedulers.io())
                        .blockingGetUnwrap()
                } catch (e: Throwable) {
                    if (e is InterruptedException) {
                        Logger.main().d(TAG, "Interruption detected while receiving search results")
                    } else {
                        Logger.main().e(TAG, "Error fetching search result", e)
                    }
                    // A failed page ends the paging loop
                    SearchResult(isLastPage = true)
                }

                // Checked after every page so that a disposed subscriber stops further requests;
                // the partial map goes back to subscribe.
                if (emitter.isDisposed) {
                    Logger.main().i(TAG, "Reading backend cancelled")
                    return map
                }

                result.content.forEach { fileMetadata ->
                    map[fileMetadata.path] = FileItem.fromMeta(fileMetadata)
                }

                Logger.main().d(TAG, "Items found ${result.content.size}")
                // The offset counts items, not pages: two full pages of 500 give request offsets
                // 0, 500 and then 1000.
                offset += result.content.size
            } while (!result.isLastPage)
        }
    }

    companion object {
        private const val TAG = "FsFetchSearchRes"
    }
}
