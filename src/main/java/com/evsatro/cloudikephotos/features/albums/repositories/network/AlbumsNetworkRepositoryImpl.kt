/*
 * Implements AlbumsNetworkRepository on top of AlbumService. It builds a fresh Retrofit service on
 * every call so that each request logs through the caller's TargetLogger. List and bulk work is
 * handed to OnSub classes passed to Single.create or Completable.create; these receive the service
 * and logger, and some also receive the family flag. Single-resource calls go straight to the
 * service, and create, fetch and edit are wrapped with withRetry. Deleting an album treats a 404
 * as success, and photos fetched by link are requested one at a time in list order.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.interceptors.AuthenticationInterceptor
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumCreateBody
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumEditBody
import com.evsatro.cloudikephotos.features.albums.repositories.network.operations.AddPhotosOnSub
import com.evsatro.cloudikephotos.features.albums.repositories.network.operations.DeletePhotosFromAlbumOnSub
import com.evsatro.cloudikephotos.features.albums.repositories.network.operations.GetAlbumContentOnSub
import com.evsatro.cloudikephotos.features.albums.repositories.network.operations.GetAlbumsOnSub
import com.evsatro.cloudikephotos.features.albums.repositories.network.operations.GetAlbumsSeasonalOnSub
import com.evsatro.cloudikephotos.features.albums.repositories.network.operations.GetAlbumsSharedWithMeOnSub

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

/**
 * isFamily selects the user id passed when creating an album and is handed to the three
 * album-listing operations.
 */
class AlbumsNetworkRepositoryImpl(private val isFamily: Boolean) : AlbumsNetworkRepository {

    /**
     * Runs when each repository method is called, before anything subscribes.
     */
    private fun createService(logger: TargetLogger): AlbumService {
        // Full request/response bodies go to the target logger
        val interceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { logger.logV(it, CHIPS) })
        // BODY level logs headers and full bodies of every request and response, at verbose level
        // under the Net chip.
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        val builder = PhotoManager.httpClientBuilder
        // Authentication is added before logging, so the logged request already carries whatever
        // that interceptor adds.
        builder.addInterceptor(AuthenticationInterceptor())
        builder.addInterceptor(interceptor)
        // Only the connect timeout is set here; read and write timeouts keep the builder's values.
        builder.connectTimeout(30L, TimeUnit.SECONDS)
        val client = builder.build()
        // With a default Gson instance, null fields such as an unset name in AlbumEditBody are
        // left out of the JSON body.
        val retrofit = PhotoManager.retrofitBuilder
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        return retrofit.create(AlbumService::class.java)
    }

    /**
     * Paging and collecting the albums happens in GetAlbumsOnSub; this method only wires it into a
     * Single.
     */
    override fun getAlbums(logger: TargetLogger): Single<List<AlbumDto>> = Single.create(
        GetAlbumsOnSub(isFamily, createService(logger), logger)
    )

    override fun getAlbumsSeasonal(logger: TargetLogger): Single<List<AlbumDto>> = Single.create(
        GetAlbumsSeasonalOnSub(
            isFamily, createService(logger), logger
        )
    )

    override fun getAlbumsSharedWithMe(logger: TargetLogger): Single<List<AlbumDto>> = Single.create(
        GetAlbumsSharedWithMeOnSub(isFamily, createService(logger), logger)
    )

    override fun createAlbum(
        name: String,
        type: AlbumItem.AlbumType,
        logger: TargetLogger
    ): Single<AlbumDto> {
        logger.logV("Create an album on the backend")
        // The user id comes from PhotoManager for the current isFamily flag. The third body
        // argument is always false here.
        return createService(logger).createAlbum(
            PhotoManager.userId(isFamily),
            AlbumCreateBody(name, type.backendType, false)
        ).withRetry()
    }

    /**
     * coversCount becomes the covers_count query on the album link.
     */
    override fun getAlbumBySelfLink(
        albumSelfLink: String,
        coversCount: Int,
        logger: TargetLogger
    ): Single<AlbumDto> = createService(logger).getAlbumByLink(
        albumSelfLink, coversCount
    ).withRetry()

    /**
     * A null type becomes a null backend type, which default Gson omits from the PATCH body.
     */
    override fun editAlbum(
        albumSelfLink: String,
        name: String?,
        type: AlbumItem.AlbumType?,
        logger: TargetLogger
    ): Single<AlbumDto> = createService(logger).editAlbum(
        albumSelfLink,
        AlbumEditBody(name, type?.backendType)
    ).withRetry()

    /**
     * Unlike create and edit, the delete is not wrapped with withRetry.
     */
    override fun deleteAlbum(
        albumSelfLink: String,
        logger: TargetLogger
    ): Completable = createService(logger).deleteAlbum(albumSelfLink)
        .onErrorComplete { throwable ->
            // A missing album counts as already deleted
            if (throwable is HttpException && throwable.code() == 404) {
                logger.logV("Album already is not exist on backend", CHIPS)
                // Returning true completes the Completable. Returning false lets the error
                // through, so a 500 still fails the delete.
                true
            } else {
                false
            }
        }

    /**
     * Uses the album's photos link, which differs from the self link used by the other
     * single-album calls.
     */
    override fun getAlbumContent(
        albumPhotosLink: String,
        logger: TargetLogger
    ): Single<List<MediaItemDto>> = Single.create(
        GetAlbumContentOnSub(
            albumPhotosLink,
            createService(logger),
            logger
        )
    )

    override fun deletePhotosFromAlbum(
        albumOperationLink: String,
        photoLinks: List<String>,
        logger: TargetLogger
    ): Completable {
        // Removal runs inside DeletePhotosFromAlbumOnSub through the album operation link.
        return Completable.create(
            DeletePhotosFromAlbumOnSub(
                albumOperationLink,
                photoLinks,
                createService(logger),
                logger
            )
        )
    }

    override fun addPhotosToAlbum(
        albumOperationLink: String,
        photoLinks: List<String>,
        logger: TargetLogger
    ): Completable {
        return Completable.create(
            AddPhotosOnSub(
                albumOperationLink,
                photoLinks,
                createService(logger),
                logger
            )
        )
    }

    /**
     * Example: links [a, b, c] yield items in order a, b, c. concatMapSingle waits for each
     * request before starting the next, and one request failing after its retries fails the whole
     * list. An empty list gives an empty result with no request.
     */
    override fun getPhotosByLinks(
        photoLinks: List<String>,
        logger: TargetLogger
    ): Single<List<MediaItemDto>> {
        // One service, and so one client, is shared by every request of this call.
        val service = createService(logger)
        return Observable.fromIterable(photoLinks)
            .concatMapSingle { photoSelfLink -> service.getPhotoByLink(photoSelfLink).withRetry() }
            .toList()
    }

    companion object {
        /**
         * Chip tag passed to the logger to mark network log lines.
         */
        private const val CHIPS = "Net"
    }
}
