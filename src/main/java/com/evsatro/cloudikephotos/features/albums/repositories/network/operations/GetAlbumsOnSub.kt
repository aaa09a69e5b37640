/*
 * Reads all simple and shared albums of the user chosen by isFamily through PhotoManager.userId,
 * and emits them as one list from an RxJava Single. The first page is requested with filters, a
 * limit of 100 and one cover per album. Each later page is fetched from the links.next.href of the
 * page before, until no next link is returned. Disposal is checked after each request, and any
 * error goes to onError.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network.operations

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumService
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class GetAlbumsOnSub(
    private val isFamily: Boolean,
    private val service: AlbumService,
    private val logger: TargetLogger,
) : SingleOnSubscribe<List<AlbumDto>> {
    override fun subscribe(emitter: SingleEmitter<List<AlbumDto>>) {
        logger.logV("Start reading albums from the backend")
        try {
            val time = System.currentTimeMillis()
            val albumsList = mutableListOf<AlbumDto>()
            // null marks the first pass, which selects the filtered first-page request below.
            var nextUrl: String? = null

            do {
                // Only the first request carries the user id, the type filter of SIMPLE and SHARED
                // backendType values, and the single cover per album; later requests pass just the
                // link.
                val dto = if (nextUrl == null) {
                    service.getAlbumsFirst(
                        userId = PhotoManager.userId(isFamily),
                        limit = 100,
                        typeFilter = listOf(
                            AlbumItem.AlbumType.SIMPLE.backendType,
                            AlbumItem.AlbumType.SHARED.backendType
                        ),
                        coversCount = 1,
                    ).withRetry().blockingGetUnwrap()
                } else {
                    service.getAlbumsByLink(nextUrl)
                        .withRetry().blockingGetUnwrap()
                }

                // Checked after the request but before adding it: the page just fetched is
                // dropped, and the albums read so far still go to onSuccess.
                if (emitter.isDisposed) {
                    logger.logI("Reading albums cancelled")
                    break
                }

                val chunk = dto.embedded.albums
                albumsList.addAll(chunk)

                logger.logV("Albums chunk read. Chunk size - ${chunk.size}. Total - ${albumsList.size}")
                // A missing next link ends the loop; e.g. 230 albums at 100 per page take three
                // requests.
                nextUrl = dto.links.next?.href
            } while (nextUrl != null)

            val diff = System.currentTimeMillis() - time
            logger.logV("End of reading albums from the backend. Total albums - ${albumsList.size}. Elapsed time - ${beautyTime(diff)} [$diff millis]")

            emitter.onSuccess(albumsList)
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }
}
