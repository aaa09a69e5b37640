/*
 * Reads the user's seasonal smart albums page by page and emits them as one list from an RxJava
 * Single. The user is chosen by isFamily through PhotoManager.userId. The first request filters by
 * the SMART album type and the SEASONS smart algorithm, with a limit of 100 and three covers per
 * album. Later pages follow links.next.href until it is absent. Disposal is checked after each
 * request, and errors go to onError.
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

class GetAlbumsSeasonalOnSub(
    private val isFamily: Boolean,
    private val service: AlbumService,
    private val logger: TargetLogger,
) : SingleOnSubscribe<List<AlbumDto>> {
    override fun subscribe(emitter: SingleEmitter<List<AlbumDto>>) {
        logger.logI("Start reading seasonal albums from the backend")
        try {
            val time = System.currentTimeMillis()
            val albumsList = mutableListOf<AlbumDto>()
            var nextUrl: String? = null

            do {
                // The first page carries every filter: only SMART albums made by the SEASONS
                // algorithm, three covers each. Later pages pass only the link returned by the
                // backend.
                val dto = if (nextUrl == null) {
                    service.getAlbumsFirst(
                        PhotoManager.userId(isFamily),
                        limit = 100,
                        typeFilter = listOf(
                            AlbumItem.AlbumType.SMART.backendType
                        ),
                        coversCount = 3,
                        smartAlbumAlgs = listOf(AlbumItem.SmartAlgorithm.SEASONS.value)
                    ).withRetry().blockingGetUnwrap()
                } else {
                    service.getAlbumsByLink(nextUrl).withRetry().blockingGetUnwrap()
                }

                // After disposal the page just fetched is not added, and the albums collected
                // before it are still emitted through onSuccess.
                if (emitter.isDisposed) {
                    logger.logI("Reading albums cancelled")
                    break
                }
                val chunk = dto.embedded.albums
                albumsList.addAll(chunk)

                logger.logV("Seasonal albums chunk read. Chunk size - ${chunk.size}. Total - ${albumsList.size}")
                // The loop continues only while the backend returns a next link.
                nextUrl = dto.links.next?.href
            } while (nextUrl != null)

            val diff = System.currentTimeMillis() - time
            // Logged at info level, as is the start message, unlike the per-page verbose logs.
            logger.logI("End of reading seasonal albums from the backend. Total - ${albumsList.size}" +
                    "Elapsed time - ${beautyTime(diff)} [$diff millis]")

            emitter.onSuccess(albumsList)
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }
}
