/*
 * Declares the Retrofit endpoints for albums, album photos, album operations and albums shared
 * with the user. Each one returns an RxJava Single or Completable that makes the HTTP call when it
 * is subscribed. Two calls build their path from a user id. Most others take a whole URL through
 * @Url, so callers follow links the backend returned earlier, such as an album's self link.
 * Retrofit leaves out any query parameter whose value is null.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.network

import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationCreateRequest
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationListDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumCreateBody
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumEditBody
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumListDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumPhotoListDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumsSharedWithMeContainerDto

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface AlbumService {
    /**
     * Fetches albums from a link used as given, adding no query parameters of its own.
     */
    @GET
    fun getAlbumsByLink(
        @Url url: String,
    ): Single<AlbumListDto>

    /**
     * Starts album listing from the user's fixed path. List-valued queries such as type are sent
     * as one repeated parameter per element.
     */
    @GET("/api/2/users/{userId}/photos/albums")
    fun getAlbumsFirst(
        @Path("userId") userId: String,
        @Query("embedded") embedded: Boolean? = null,
        @Query("offset") offset: Int? = null,
        @Query("limit") limit: Int,
        @Query("total_count") totalCount: Boolean? = null,
        @Query("type") typeFilter: List<String>,
        @Query("order_by") orderBy: String? = null,
        @Query("only_shared") onlyShared: Boolean? = null,
        @Query("suggestion_id__in") suggestionIds: List<String>? = null,
        @Query("shared_hash") sharedHash: Boolean? = null,
        @Query("covers_count") coversCount: Int,
        @Query("smart_alg") smartAlbumAlgs: List<String>? = null,
    ): Single<AlbumListDto>

    /**
     * This path has no leading slash, unlike the other two fixed paths, so Retrofit resolves it
     * against the base URL's path rather than the host root.
     */
    @POST("api/2/users/{userId}/photos/albums/")
    fun createAlbum(
        @Path("userId") userId: String,
        @Body body: AlbumCreateBody,
    ): Single<AlbumDto>

    @GET
    fun getAlbumByLink(
        @Url url: String,
        @Query("covers_count") coversCount: Int,
    ): Single<AlbumDto>

    @PATCH
    fun editAlbum(
        @Url url: String,
        @Body body: AlbumEditBody,
    ): Single<AlbumDto>

    /**
     * The response body is ignored. A non-2xx response arrives as an error on the Completable.
     */
    @DELETE
    fun deleteAlbum(
        @Url url: String,
    ): Completable

    /**
     * A null updatedSince drops the updated__gt filter from the request.
     */
    @GET
    fun getAlbumPhotosByLink(
        @Url url: String,
        @Query("limit") limit: Int,
        @Query("updated__gt") updatedSince: Long? = null,
    ): Single<AlbumPhotoListDto>

    /**
     * Both queries are nullable but have no defaults, so callers must pass them explicitly, even
     * as null.
     */
    @GET
    fun getAlbumOperations(
        @Url url: String,
        @Query("limit") limit: Int?,
        @Query("created__gte") createdGreaterOrEqual: Long?,
    ): Single<PhotoOperationListDto>

    @GET
    fun getPhotoByLink(
        @Url url: String,
    ): Single<MediaItemDto>

    /**
     * Posts one operation to an album's operation link and returns the operation the backend
     * created.
     */
    @POST
    fun editAlbumContent(
        @Url url: String,
        @Body body: PhotoOperationCreateRequest,
    ): Single<PhotoOperationDto>

    /**
     * Shared albums are paged by a cursor rather than an offset. A later page can be fetched whole
     * through getAlbumsSharedLinksFromUrl.
     */
    @GET("/api/2/users/{user_id}/shared_with_me/photo_albums")
    fun getAlbumsSharedLinks(
        @Path("user_id") userId: String,
        @Query("embedded") embedded: Boolean? = null,
        @Query("cursor_next") cursor: String? = null,
        @Query("limit") limit: Int,
    ): Single<AlbumsSharedWithMeContainerDto>

    @GET
    fun getAlbumsSharedLinksFromUrl(
        @Url url: String
    ): Single<AlbumsSharedWithMeContainerDto>
}
