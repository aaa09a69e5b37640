/*
 * Composes the Completable that refreshes stored search results. It first clears the album and
 * photo result tables, then runs the photo and album backend readers together. A reader is
 * replaced by an already-complete Completable when its id list is null or empty, so passing no ids
 * still clears the tables and completes.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

object SearchReqBuilder {
    private const val TAG = "PhSrchReqBuilder"

    fun buildSearchRequest(
        photoSugIds: List<String>?,
        albumSugIds: List<String>?,
        isFamily: Boolean,
        evsatroService: EvsatroService,
    ): Completable {
        Logger.main().v(TAG, "Building requests for photos: $photoSugIds; albums: $albumSugIds; isFamily $isFamily")
        val photoRequest = if (photoSugIds.isNullOrEmpty()) {
            Completable.complete()
        } else {
            Completable.create(
                PhotoSearchResultReadOnSubs(
                    suggestionIds = photoSugIds,
                    isFamily = isFamily,
                    evsatroService = evsatroService,
                    db = PhotoManager.database(isFamily),
                )
            ).subscribeOn(Schedulers.io())
        }

        val albumRequest = if (albumSugIds.isNullOrEmpty()) {
            Completable.complete()
        } else {
            Completable.create(
                AlbumSearchResultReadOnSubs(
                    suggestionIds = albumSugIds,
                    isFamily = isFamily,
                    evsatroService = evsatroService,
                    db = PhotoManager.database(isFamily),
                )
            ).subscribeOn(Schedulers.io())
        }

        // Built lazily like the readers, so nothing is deleted until the returned Completable is
        // subscribed.
        val clearRequest = Completable.create { emitter ->
            // Clear previous search results
            val searchResultDao = PhotoManager.database(isFamily).searchResultDao()
            searchResultDao.deleteAllAlbums()
            searchResultDao.deleteAllPhotos()
            Logger.main().v(TAG, "Tables are cleared on ${Thread.currentThread().name}")
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())

        // andThen subscribes the readers only after the clear completes, so fresh rows are not
        // removed by it. merge fails on the first reader error and disposes the other reader; the
        // photo reader sees this at its next isDisposed check.
        return clearRequest.andThen(
            Completable.merge(listOf(photoRequest, albumRequest))
        )
    }
}
