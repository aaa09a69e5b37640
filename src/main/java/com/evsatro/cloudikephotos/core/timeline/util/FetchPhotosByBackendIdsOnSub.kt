/*
 * Ensures that photos for a list of backend ids are stored locally before handing back a live view
 * of them. On subscription it checks the database, fetches each missing id from the backend with
 * blocking calls, and writes the results in one throttled transaction. It then emits an Observable
 * over the matching database rows mapped to PhotoItems. The network work runs on whatever thread
 * subscribes.
 */
package com.evsatro.cloudikephotos.core.timeline.util

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.excludeJwt
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanDaoHelper

import io.reactivex.Observable
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.net.HttpURLConnection.HTTP_NOT_FOUND

import retrofit2.HttpException

class FetchPhotosByBackendIdsOnSub(
    private val token: String,
    private val userId: String,
    private val photoBackendIds: List<String>,
    private val service: EvsatroService,
    private val database: PhotoDatabase,
    private val logger: LoggerWrapper,
) : SingleOnSubscribe<Observable<List<PhotoItem>>> {

    /**
     * Storing comes before building the Observable, so its first emission already includes newly
     * fetched photos; on failure no Observable is emitted.
     */
    override fun subscribe(emitter: SingleEmitter<Observable<List<PhotoItem>>>) {
        logger.logI(TAG, "Starting getting photos by backend ids.")
        try {
            fetchNotExistingPhotosFromBackend()
        } catch (e: Throwable) {
            logger.logE(TAG, "Getting photos by backend ids was failed!", e)
            emitter.onError(e)
            return
        }
        // The Observable is emitted, not subscribed; the database query runs only when the caller
        // subscribes to it.
        val photoItemsObservable = database.timelineDao().getTimelineItemsObservableByBackendIds(photoBackendIds)
            .map { list -> list.map { item -> item.toPhotoItem() } }

        logger.logI(TAG, "Getting photos was success!")
        emitter.onSuccess(photoItemsObservable)
    }

    private fun fetchNotExistingPhotosFromBackend() {
        val startTime = System.currentTimeMillis()
        val dao = database.timelineDao()
        val databasePhotos = dao.getTimelineItemsByBackendIds(photoBackendIds)
        val photoList = ArrayList<MediaItemDto>()
        // Ids already in the database are skipped, and each missing id costs one sequential
        // backend request.
        photoBackendIds.forEach { id ->
            val photo = if (databasePhotos.any { it.backendId == id }) null
            else fetchPhotoFromBackendByBackendId(id)

            // A null result means the backend answered 404, so that id is left out.
            if (photo != null) photoList.add(photo)
        }

        // No transaction is opened when every id was found locally or was missing on the backend.
        if (photoList.isNotEmpty()) database.runInThrottledTransaction {
            BackendScanDaoHelper.updatePhotosFromBackend(true, photoList, false, dao)
        }
        // Not-found count example: ids [a, b, c], with a stored and b returning 404, gives 3 - (1
        // + 1) = 1.
        val elapsedTime = System.currentTimeMillis() - startTime
        logger.logV(
            TAG, "Fetch photos elapsed time - ${beautyTime(elapsedTime)}" +
                "\n   photos from database - ${databasePhotos.size}" +
                "\n   photos from backend - ${photoList.size}" +
                "\n   not founded photos - ${photoBackendIds.size - (databasePhotos.size + photoList.size)}"
        )
    }

    /**
     * Only HTTP 404 becomes null; every other HttpException propagates to subscribe and fails the
     * Single.
     */
    private fun fetchPhotoFromBackendByBackendId(id: String): MediaItemDto? = try {
        val photoDto = service.getPhotoById(token, userId, id)
            .withRetry().blockingGetUnwrap()
        // Each of the three link hrefs is passed through excludeJwt before storing, and apply
        // returns the same dto.
        photoDto.apply {
            links?.imagePreview?.href?.let { links?.imagePreview?.href = it.excludeJwt() }
            links?.imageMiddle?.href?.let { links?.imageMiddle?.href = it.excludeJwt() }
            links?.imageSmall?.href?.let { links?.imageSmall?.href = it.excludeJwt() }
        }
    } catch (exception: HttpException) {
        if (exception.code() == HTTP_NOT_FOUND) null
        else throw exception
    }

    companion object {
        private const val TAG = "FetchPhsFromBack"
    }
}
