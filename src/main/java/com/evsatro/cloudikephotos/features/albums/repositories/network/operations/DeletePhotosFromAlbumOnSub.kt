/*
 * Removes photo links from an album on the backend as an RxJava Completable source, following the
 * same steps as adding them. Links go out in chunks of 100 as "delete_items" requests, and the
 * operation from the first chunk is kept. Its createdAt is passed to WaitForOperationsOnSub, which
 * is awaited before onComplete is called.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.operations

import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationCreateRequest
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumService

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class DeletePhotosFromAlbumOnSub(
    private val albumOperationsLink: String,
    private val photoLinks: List<String>,
    private val service: AlbumService,
    private val logger: TargetLogger,
) : CompletableOnSubscribe {

    companion object {
        private const val CHIPS = "Remove photos from backend"
    }

    override fun subscribe(emitter: CompletableEmitter) {
        val time = System.currentTimeMillis()
        logger.logV("Start deleting photos from album on the backend. Photo count: ${photoLinks.size}", CHIPS)

        // An empty list completes before any request, so storedOperation is always set by the loop
        // before the wait uses it.
        if (photoLinks.isEmpty()) {
            emitter.onComplete()
            return
        }

        var storedOperation: PhotoOperationDto? = null
        // Fixed chunk size of 100; e.g. 230 links become three requests with 100, 100 and 30
        // links.
        for (photoLinkChunk in photoLinks.chunked(100)) {
            val reqBody = PhotoOperationCreateRequest(
                "delete_items",
                photoLinkChunk,
            )
            val operation = service.editAlbumContent(albumOperationsLink, reqBody).withRetry().blockingGetUnwrap()
            logger.logV("Chunk of photos removed from album, backend operation: $operation", CHIPS)

            // Keeps only the first chunk's operation, whose createdAt marks where the wait begins.
            if (storedOperation == null) storedOperation = operation

            // break leaves only the loop, so after disposal the wait, the final log and onComplete
            // still run for the chunks already sent.
            if (emitter.isDisposed) break
        }

        // Wait until the backend operations on the album are finished
        Completable.create(
            WaitForOperationsOnSub(
                albumOperationsLink, storedOperation!!.createdAt, service, logger
            )
        ).blockingAwait()

        val diff = System.currentTimeMillis() - time
        logger.logV("Deleting photos from album on the backend is complete. Elapsed time - ${beautyTime(diff)} [$diff millis]", CHIPS)
        emitter.onComplete()
    }
}
