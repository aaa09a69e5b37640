/*
 * Pages through the backend albums that match a list of suggestion ids and saves each page to the
 * local database, as the source of an RxJava Completable. subscribe runs fetchAlbums on the
 * subscribing thread. The first request carries the user, type, suggestion and page-size filters,
 * and each later request follows the next link from the previous response until none comes back.
 * The emitter's disposed flag is checked before each request and before each save, and anything
 * thrown goes to onError.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class AlbumSearchResultReadOnSubs(
    private val suggestionIds: List<String>,
    private val isFamily: Boolean,
    private val evsatroService: EvsatroService,
    private val db: PhotoDatabase,
) : CompletableOnSubscribe {

    companion object {
        private const val ALBUMS_PAGE_SIZE = 100
        /**
         * Sent as the type filter of the first request; it holds no entries.
         */
        private val READABLE_ALBUM_TYPES = emptyList<String>()
    }

    private val TAG = "PhSearchAlbumRead${tagSuffix(isFamily)}"

    private fun fetchAlbums(emitter: CompletableEmitter) {
        var totalAlbums = 0
        // Null selects the first request. After that it holds the next href, and the loop ends
        // once a response has none.
        var nextPage: String? = null
        var dbWriteTime = 0L

        do {
            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }

            val albumBody = if (nextPage == null) {
                evsatroService.getAlbumsFirst(
                    auth = PhotoManager.token,
                    userId = PhotoManager.userId(isFamily),
                    type = READABLE_ALBUM_TYPES,
                    suggestionId = suggestionIds,
                    limit = ALBUMS_PAGE_SIZE
                )
            } else {
                evsatroService.getAlbumsNext(
                    auth = PhotoManager.token,
                    url = nextPage
                )
            }.withRetry().blockingGetUnwrap()
            val albums = albumBody.embedded.albums
            nextPage = albumBody.links.next?.href

            Logger.main().v(TAG, "Albums read: ${albums.size}")
            totalAlbums += albums.size

            // Checked again after the request, so a cancel during it skips saving that page, while
            // pages already saved stay.
            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }

            val writeStart = System.currentTimeMillis()
            SearchResultDaoHelper.saveAlbumsFromBackend(albums, db)
            // Only the save time is added up, for the log after the loop.
            dbWriteTime += System.currentTimeMillis() - writeStart
        } while (nextPage != null)
        Logger.main().v(TAG, "Total albums read: $totalAlbums")
        Logger.main().d(TAG, "Update albums in db took $dbWriteTime")
    }

    override fun subscribe(emitter: CompletableEmitter) {
        Logger.main().i(TAG, "Start reading from backend on ${Thread.currentThread().name}")
        try {
            fetchAlbums(emitter)
            // This still runs after a cancel break, and RxJava ignores it once the emitter is
            // disposed.
            emitter.onComplete()
        } catch (e: Throwable) {
            emitter.onError(e)
        } finally {
            Logger.main().i(TAG, "Finished reading from backend")
        }
    }
}
