/*
 * Reads every photo of one album by following the backend's paged links, and emits the combined
 * list as an RxJava Single. The first request uses albumPhotosLink with a page size of 500. Each
 * page's embedded photos are appended, and links.next.href becomes the next URL until it is
 * absent. Disposal is not checked, so all pages are read. Any error goes to onError.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.operations

import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumService

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class GetAlbumContentOnSub(
    private val albumPhotosLink: String,
    private val service: AlbumService,
    private val logger: TargetLogger,
) : SingleOnSubscribe<List<MediaItemDto>> {

    companion object {
        private const val ALBUM_CONTENT_PAGE_SIZE = 500
    }

    override fun subscribe(emitter: SingleEmitter<List<MediaItemDto>>) {
        logger.logV("Start reading album content from backend")
        try {
            val time = System.currentTimeMillis()

            // Nullable so that a missing next link can end the loop; it starts at the album's own
            // photos link.
            var nextUrl: String? = albumPhotosLink
            val photoList = mutableListOf<MediaItemDto>()

            do {
                // nextUrl is never null when the loop body starts, because the first value is
                // albumPhotosLink and later passes run only after the while check; the elvis break
                // only satisfies the type.
                val dto = service.getAlbumPhotosByLink(nextUrl ?: break, ALBUM_CONTENT_PAGE_SIZE)
                    .withRetry().blockingGetUnwrap()
                val chunk = dto.embedded.photos
                photoList.addAll(chunk)
                logger.logV("Read chunk size - ${chunk.size}. Total - ${photoList.size}")
                // A missing next link ends the loop; e.g. 1200 photos served at 500 per page take
                // three requests.
                nextUrl = dto.links.next?.href
            } while (nextUrl != null)

            logger.logV("Albums content reading done. Total - ${photoList.size}")

            val diff = System.currentTimeMillis() - time
            logger.logI("Albums content reading done. Total - ${photoList.size}. Elapsed time - ${beautyTime(diff)} [$diff millis]")

            emitter.onSuccess(photoList)
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }
}
