/*
 * Reads photo search results for the given suggestion ids from the backend page by page and stores
 * each page in the search result tables, as the body of a Completable. subscribe runs the paging
 * loop synchronously on the subscribing thread. It completes when the loop ends, including when
 * the loop stopped early because the subscriber disposed, and forwards any thrown error to
 * onError. The disposed flag is checked before each request, after each response and before
 * following the next link, so cancellation stops work between steps, not inside a request or a
 * transaction.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.timeline.scanbackend.readPhotoItems
import com.evsatro.cloudikephotos.core.utils.tagSuffix

import kotlin.system.measureTimeMillis

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class PhotoSearchResultReadOnSubs(
    private val suggestionIds: List<String>,
    private val isFamily: Boolean,
    private val evsatroService: EvsatroService,
    private val db: PhotoDatabase,
) : CompletableOnSubscribe {

    private val TAG = "PhSearchPhotoRead${tagSuffix(isFamily)}"

    private lateinit var emitter: CompletableEmitter
    /**
     * Grows by each run's local sum at the end of readAndSavePhotoItems and is read only for
     * logging.
     */
    private var totalDbUpdateTime: Long = 0

    override fun subscribe(e: CompletableEmitter) {
        Logger.main().i(TAG, "Start reading from backend on ${Thread.currentThread().name}")

        // Stored in a field so readAndSavePhotoItems can poll isDisposed; it must be set before
        // that call, or the lateinit read throws.
        emitter = e
        try {
            val readTime = measureTimeMillis {
                readAndSavePhotoItems()
            }
            if (emitter.isDisposed) {
                Logger.main().v(TAG, "#benchmark-search NOTE scan was cancelled")
            }

            Logger.main().v(TAG, "#benchmark-search Total db update time $totalDbUpdateTime")
            Logger.main().v(TAG, "Backend scan took $readTime")
            // Also reached after cancellation; on a disposed emitter RxJava drops this signal.
            emitter.onComplete()
        } catch (e: Throwable) {
            Logger.main().e(TAG, "Error reading from backend", e)
            emitter.onError(e)
        } finally {
            Logger.main().i(TAG, "Finished reading from backend")
        }
    }

    private fun readAndSavePhotoItems() {
        if (emitter.isDisposed) return

        // A null link makes readPhotoItems fetch the first page. The loop ends on the first page
        // with no next link, so three pages end after the third response.
        var nextUrl: String? = null
        var totalCount = 0
        // Local sum for this run only; it is added to the field after the loop.
        var totalDbUpdateTime: Long = 0

        do {
            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }

            val photoListDto = readPhotoItems(
                evsatroService,
                isFamily,
                false,
                null,
                suggestionIds,
                nextUrl,
            )

            val data = photoListDto.embedded.items
            Logger.main().v(TAG, "Photos read: ${data.size}")
            totalCount += data.size

            // Checked again after the request, so a page that arrives after cancellation is not
            // written to the database.
            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }
            val tableUpdateTime = measureTimeMillis {
                SearchResultDaoHelper.savePhotosFromBackend(data, db)
            }
            Logger.main().v(TAG, "#benchmark-search Items added so far: $totalCount; Items added now: ${data.size}")

            Logger.main().v(TAG, "#benchmark-search DB transaction took $tableUpdateTime")
            totalDbUpdateTime += tableUpdateTime


            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }
            // A missing next link ends the do-while after this page has been saved.
            nextUrl = photoListDto.links.next?.href
        } while (nextUrl != null)


        if (emitter.isDisposed) {
            Logger.main().v(TAG, "#benchmark-search NOTE scan was cancelled")
        }
        Logger.main().v(TAG, "#benchmark-search Total photos read: $totalCount")
        Logger.main().v(TAG, "#benchmark-search Total update photos in db took $totalDbUpdateTime")
        this.totalDbUpdateTime += totalDbUpdateTime
    }
}
