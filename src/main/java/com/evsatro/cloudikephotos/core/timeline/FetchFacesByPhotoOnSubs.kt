/*
 * Loads every face detected on one uploaded photo from the backend and emits them as a single
 * list. subscribe delegates to getFaces, which blocks on one retried paged request at a time. Each
 * page's face DTOs are converted through toFaceItemEntity and appended. Paging stops at the first
 * empty page or once the subscriber disposes. Any exception, including a photo with no backend id,
 * becomes onError, and the finish message is logged either way.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.FaceItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.dto.FaceListDto
import com.evsatro.cloudikephotos.core.rest.withRetry
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class FetchFacesByPhotoOnSubs(
    private val photoItem: PhotoItem,
    private val isFamily: Boolean,
    private val evsatroService: EvsatroService,
) : SingleOnSubscribe<MutableList<FaceItem>> {

    private val TAG = "PhFetchBackendFaces"

    override fun subscribe(emitter: SingleEmitter<MutableList<FaceItem>>) {
        try {
            // After disposal, getFaces still returns the faces gathered so far; the disposed
            // emitter ignores this onSuccess.
            emitter.onSuccess(getFaces(emitter))
        } catch (e: Throwable) {
            // Catching Throwable turns request, retry and missing-id failures into an error of the
            // Single instead of an exception on the subscribing thread.
            emitter.onError(e)
        } finally {
            // Runs on success and on failure alike.
            Logger.main().i(TAG, "Finished reading faces from backend")
        }
    }

    @Throws(IllegalArgumentException::class)
    private fun getFaces(
        emitter: SingleEmitter<MutableList<FaceItem>>,
    ): MutableList<FaceItem> {
        Logger.main().i(TAG, "Start reading faces from backend for photo item: $photoItem")
        // The precondition is that the photo has a backend id; a null id throws here, and
        // subscribe reports it through onError.
        val photoId = photoItem.backendId ?: throw IllegalArgumentException(
            "Photo was not uploaded to backend: $photoItem")
        // Get faces from backend
        val facesList = mutableListOf<FaceItem>()
        var totalSizeReaded = 0
        // The page index is zero-based and turns into an offset: page 2 requests offset 1000 with
        // limit 500.
        var page = 0
        while (true) {
            val faces = PhotoManager.run {
                // token and userId are PhotoManager members reached through run; userId(isFamily)
                // picks the personal or family account.
                evsatroService.getFacesFromPhoto(
                    token,
                    userId(isFamily),
                    photoId,
                    page * FACES_PAGE_SIZE,
                    FACES_PAGE_SIZE
                ).withRetry().blockingGetUnwrap()
            }
            // Disposal is checked only after the blocking request returns, so cancelling still
            // waits for the request in flight, and that page is dropped.
            if (emitter.isDisposed) {
                Logger.main().i(TAG, "Reading backend cancelled")
                break
            }
            // The loop ends only on an empty page. Even a short last page is followed by one more
            // request.
            if (faces.embedded.faces.isEmpty()) break
            facesList.addAll(convertResultToFaceItemList(faces))
            val readed = faces.embedded.faces.size
            Logger.main().v(TAG, "Faces read: $readed")
            totalSizeReaded += readed
            // A second check avoids requesting the next page once the subscriber has gone.
            if (emitter.isDisposed) break
            page++
        }
        Logger.main().v(TAG, "Total faces read: $totalSizeReaded")
        Logger.main().i(TAG, "Emitter onSuccess")
        return facesList
    }

    private fun convertResultToFaceItemList(
        dto: FaceListDto,
    ): List<FaceItem> {
        // Presized to the page's face count.
        val faceItems = ArrayList<FaceItem>(dto.embedded.faces.size)
        dto.embedded.faces.forEach { faceDto ->
            faceItems.add(faceDto.toFaceItemEntity())
        }
        return faceItems
    }

    companion object {
        /**
         * Serves as both the request limit and the offset step.
         */
        private const val FACES_PAGE_SIZE = 500
    }

}
