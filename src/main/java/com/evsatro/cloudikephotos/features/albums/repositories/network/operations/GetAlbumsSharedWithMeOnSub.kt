/*
 * Reads the albums shared with the user, chosen by isFamily through PhotoManager.userId, and emits
 * them as one list from an RxJava Single. It uses shared-links endpoints: one takes the user id
 * and a limit of 100 for the first page, and one takes a URL for each later page. Pages are
 * followed through links.next.href until none is returned. Disposal is checked after each request,
 * and errors go to onError.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.operations

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumService
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumsSharedWithMeContainerDto

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class GetAlbumsSharedWithMeOnSub(
    private val isFamily: Boolean,
    private val service: AlbumService,
    private val logger: TargetLogger,
) : SingleOnSubscribe<List<AlbumDto>> {
    override fun subscribe(emitter: SingleEmitter<List<AlbumDto>>) {
        logger.logI("Start reading shared with me albums from the backend")
        try {
            val time = System.currentTimeMillis()
            val albumsList = mutableListOf<AlbumDto>()
            var nextUrl: String? = null

            do {
                val dto = if (nextUrl == null) {
                    // The first page is selected by user id and limit only, with no type filter or
                    // cover count, unlike the other album readers.
                    service.getAlbumsSharedLinks(userId = PhotoManager.userId(isFamily), limit = 100)
                        .withRetry().blockingGetUnwrap()
                } else {
                    // Later pages use the URL-based shared endpoint rather than getAlbumsByLink.
                    service.getAlbumsSharedLinksFromUrl(nextUrl)
                        .withRetry().blockingGetUnwrap()
                }

                // After disposal the page just fetched is skipped, and the partial list still
                // reaches onSuccess.
                if (emitter.isDisposed) {
                    logger.logI("Reading albums cancelled")
                    break
                }

                val chunk = dto.embedded.albums
                albumsList.addAll(chunk)

                logger.logV("Shared with me albums chunk read. Chunk size - ${chunk.size}. Total - ${albumsList.size}")
                // A missing next link ends paging; e.g. 150 shared albums at 100 per page take two
                // requests.
                nextUrl = dto.links.next?.href
            } while (nextUrl != null)

            val diff = System.currentTimeMillis() - time
            logger.logI("End of reading shared with me albums from the backend. Total - ${albumsList.size}" +
                    "Elapsed time - ${beautyTime(diff)} [$diff millis]")

            emitter.onSuccess(albumsList)
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }
}
