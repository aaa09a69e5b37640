/*
 * Collects every photo the backend lists for one face, as the source of an RxJava Single.
 * subscribe calls getPhotos, which requests pages of 500 by offset in a blocking loop and converts
 * each page with convertResultToPhotoItemList. The loop stops at an empty page, a short page or a
 * cancel. The gathered list goes to onSuccess and anything thrown goes to onError.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.FaceItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.PhotoItemListDto
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class FetchPhotosByFaceIdOnSub(
    private val faceItem: FaceItem,
    private val isFamily: Boolean,
    private val evsatroService: EvsatroService,
) : SingleOnSubscribe<List<PhotoItem>> {

    companion object {
        private const val PHOTO_PAGE_SIZE = 500
    }

    private val TAG = "PhFetchPhByFacesId${tagSuffix(isFamily)}"


    private fun convertResultToPhotoItemList(dto: PhotoItemListDto): List<PhotoItem> {
        val photos = ArrayList<PhotoItem>()
        // Numbers this response's items from 1, so the third item gets position 3; the numbering
        // does not carry on between pages.
        dto.embedded.items.mapIndexed { index, item -> item.toPhotoItem(index + 1L) }.also {
            photos.addAll(it)
        }
        return photos
    }

    private fun getPhotos(emitter: SingleEmitter<List<PhotoItem>>): ArrayList<PhotoItem> {
        // Counts pages, and the request offset is offset * PHOTO_PAGE_SIZE, so the third page asks
        // from item 1000.
        var offset = 0
        val photos = ArrayList<PhotoItem>()
        var totalPhotos = 0

        while (true) {
            val response = evsatroService.getPhotosByFaceId(
                PhotoManager.token,
                PhotoManager.userId(isFamily), offset * PHOTO_PAGE_SIZE, PHOTO_PAGE_SIZE, faceItem.faceId
            ).withRetry().blockingGetUnwrap()

            // Checked after the request, so a cancel drops the page just read and returns what
            // earlier pages gave.
            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }

            val items = response.embedded.items

            // An empty page ends the loop, which happens when there are no photos at all or when
            // the previous page held exactly 500.
            if (items.isEmpty()) break

            photos.addAll(convertResultToPhotoItemList(response))
            Logger.main().v(TAG, "Faces read: ${items.size}")
            totalPhotos += items.size

            // Returns after a page shorter than PHOTO_PAGE_SIZE, which is the last one
            if (items.size < PHOTO_PAGE_SIZE) {
                // This return skips the total log below, which runs only after a break.
                Logger.main().i(TAG, "Emitter onSuccess")
                return photos
            }
            offset++
        }
        Logger.main().v(TAG, "Total faces read: $totalPhotos")
        Logger.main().i(TAG, "Emitter onSuccess")
        return photos
    }

    override fun subscribe(emitter: SingleEmitter<List<PhotoItem>>) {
        Logger.main().i(TAG, "Start reading photos from backend")
        try {
            val photos = getPhotos(emitter)
            // Passes the list to emitter.onSuccess even when it is empty. Request failures go to onError
            // instead.
            emitter.onSuccess(photos)
        } catch (e: Throwable) {
            emitter.onError(e)
        } finally {
            Logger.main().i(TAG, "Finished reading faces from backend")
        }
    }

}
