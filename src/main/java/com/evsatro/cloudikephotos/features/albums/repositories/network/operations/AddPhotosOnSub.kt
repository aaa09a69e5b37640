/*
 * Reads a list of photo links into an album on the backend as an RxJava Completable source,
 * sending them in chunks of up to CHUNK_SIZE per "add_items" request. subscribe runs addPhotos,
 * turns a normal return into onComplete and turns any thrown error into onError. Chunks are sent
 * one after another, and only the operation returned for the first chunk is kept. Its createdAt is
 * passed to WaitForOperationsOnSub, which is awaited before the final timing log.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.operations

import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationCreateRequest
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumService

import kotlin.math.ceil

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class AddPhotosOnSub(
    private val albumOperationsLink: String,
    private val photoLinks: List<String>,
    private val service: AlbumService,
    private val logger: TargetLogger,
) : CompletableOnSubscribe {

    companion object {
        private const val CHIPS = "Add photos"
        /**
         * Upper bound on links per request; it is also the divisor for the chunk count shown in
         * the progress logs.
         */
        private const val CHUNK_SIZE = 100
    }

    private fun addPhotos(emitter: CompletableEmitter) {
        val time = System.currentTimeMillis()
        logger.logV("Start adding photos to an album by ids. Photo count - ${photoLinks.size}", CHIPS)

        // An empty list returns before any request, so subscribe completes at once; this also
        // means storedOperation has been set by the loop whenever the wait step is reached.
        if (photoLinks.isEmpty()) {
            logger.logV("Adding photos to the album is complete. Photo id list is empty!", CHIPS)
            return
        }

        // Used only for the progress log; e.g. 250 links give 250 / 100 = 2.5, rounded up to 3,
        // which matches chunked(100) producing chunks of 100, 100 and 50.
        val chunkNum = ceil(photoLinks.size.toFloat() / CHUNK_SIZE).toInt()

        var storedOperation: PhotoOperationDto? = null
        var chunkProcessed = 0
        var itemsProcessed = 0
        for (photoLinkChunk in photoLinks.chunked(CHUNK_SIZE)) {
            chunkProcessed++
            val reqBody = PhotoOperationCreateRequest(
                "add_items",
                photoLinkChunk,
            )
            val operation = service.editAlbumContent(albumOperationsLink, reqBody).withRetry().blockingGetUnwrap()

            itemsProcessed += photoLinkChunk.size
            logger.logV(
                "Chunk of photos added to album\n" +
                        "   total added - $itemsProcessed from ${photoLinks.size}\n" +
                        "   chunks processed - $chunkProcessed from $chunkNum\n" +
                        "   backend operation - $operation",
                CHIPS
            )

            // Only the first chunk's operation is kept, so the wait starts from the creation time
            // of the earliest request.
            if (storedOperation == null) storedOperation = operation

            // On disposal, return skips the remaining chunks, the wait and the final log, and
            // subscribe then still calls onComplete.
            if (emitter.isDisposed) return
        }

        // Wait until the backend operations on the album are finished
        Completable.create(
            WaitForOperationsOnSub(
                albumOperationsLink, storedOperation!!.createdAt, service, logger
            )
        ).blockingAwait()

        val diff = System.currentTimeMillis() - time
        logger.logV("Adding photos to the album is complete. Elapsed time - ${beautyTime(diff)} [$diff millis]", CHIPS)
    }

    /**
     * onComplete is reached only when addPhotos returns normally; any throwable from the requests
     * or the wait is routed to onError instead.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        try {
            addPhotos(emitter)
            emitter.onComplete()
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }
}
