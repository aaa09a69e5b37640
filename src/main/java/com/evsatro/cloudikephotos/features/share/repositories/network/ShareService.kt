/*
 * Describes the sharing REST API for Retrofit: albums' shared links and collaborators, links
 * shared with the current user, share metadata and password tokens. Fixed-path methods build URLs
 * from user, album or share ids. The @Url methods take links the server returned, such as self
 * links, and use them as the whole request URL. ShareNetworkRepositoryImpl creates it through
 * Retrofit with RxJava2CallAdapterFactory, so each call returns a Single or Completable that sends
 * the request on subscription.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network

import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorContainerDto
import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumsSharedWithMeContainerDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddCollaboratorDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkConfigurationBody
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkJwtDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkMinDto
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ShareService {
    /**
     * Unlike the other fixed paths, this one has no leading slash, so Retrofit resolves it against
     * the base URL's path instead of from the host root.
     */
    @GET("api/2/users/{user_id}/photos/albums/{album_id}/share")
    fun getAlbumSharedLink(
        @Path("user_id") userId: String,
        @Path("album_id") albumId: String,
    ): Single<SharedLinkDto?>

    /**
     * embedded and cursorNext default to null, and Retrofit drops null query parameters, so the
     * first page needs only userId and limit.
     */
    @GET("/api/2/users/{user_id}/shared_with_me/photo_albums")
    fun getAlbumsSharedLinks(
        @Path("user_id") userId: String,
        @Query("embedded") embedded: Boolean? = null,
        @Query("cursor_next") cursorNext: String? = null,
        @Query("limit") limit: Int
    ): Single<AlbumsSharedWithMeContainerDto?>

    /**
     * Takes the whole URL, so a page link can be requested as is.
     */
    @GET
    fun getAlbumsSharedLinksFromUrl(
        @Url url: String
    ): Single<AlbumsSharedWithMeContainerDto>

    @GET("/api/2/users/{userId}/photos/albums/{albumId}/share/collaborators")
    fun getCollaborators(
        @Path("userId") userId: String,
        @Path("albumId") albumId: String
    ): Single<CollaboratorContainerDto>

    /**
     * Retrofit leaves a null header out of the request, and that is how ShareNetworkRepositoryImpl
     * calls this method.
     */
    @GET("/api/2/shares/{shared_id}")
    fun getSharedLinkMeta(
        @Header("Authorization") header: String? = null, @Path("shared_id") shared_id: String
    ): Single<SharedLinkMinDto>

    @GET("/api/2/users/{user_id}/shared_with_me/photo_albums/{share_id}")
    fun getForeignSharedLinkMeta(
        @Path("user_id") userId: String, @Path("share_id") shareId: String
    ): Single<String>

    @GET("/api/2/shares/{share_id}")
    fun getSharedLinkMetaById(
        @Path("share_id") shareId: String
    ): Single<String>

    @GET("/api/2/users/{user_id}/shared_with_me/photo_albums/{share_id}/share")
    fun getForeignConfigurationSharedLinkMeta(
        @Path("user_id") userId: String, @Path("share_id") shareId: String
    ): Single<String>

    @DELETE("/api/2/users/{user_id}/shared_with_me/photo_albums/{share_id}")
    fun deleteForeignResource(
        @Path("user_id") userId: String, @Path("share_id") shareId: String
    ): Single<String>

    @PATCH("/api/2/users/{user_id}/shared_with_me/photo_albums/{share_id}")
    fun changeForeignSharedLinkDescription(
        @Path("user_id") userId: String,
        @Path("share_id") shareId: String,
        @Query("description") description: Boolean,
    ): Single<String>

    /**
     * A null permission value omits the password query parameter entirely.
     */
    @POST("/api/2/shares/{share_id}/tokens")
    fun createPassword(
        @Path("share_id") shareId: String,
        @Query("password") permission: String?
    ): Single<String>

    @GET
    fun getCollaboratorByLink(@Url url: String): Single<CollaboratorContainerDto>

    @POST("/api/2/users/{user_id}/photos/albums/{album_id}/share/collaborators")
    fun addCollaboratorToSharedLink(
        @Path("user_id") userId: String, @Path("album_id") albumId: String,
        @Body body: AddCollaboratorDto
    ): Single<CollaboratorDto>

    @PATCH
    fun editCollaborator(
        @Url url: String,
        @Query("permission") permission: String
    ): Single<CollaboratorDto>

    /**
     * Completable ignores any response body, so only the status decides success or failure.
     */
    @DELETE
    fun deleteSharedLinkCollaborator(@Url url: String): Completable

    /**
     * The password goes in a raw RequestBody, so the caller sets both the JSON text and its media
     * type.
     */
    @POST
    fun getJwtToken(
        @Url url: String,
        @Body password: RequestBody
    ): Single<SharedLinkJwtDto>

    @GET
    fun getSharedLink(@Url url: String): Single<SharedLinkDto>

    /**
     * Sends a PUT to the given URL, with the configuration serialized by the Retrofit converter.
     */
    @PUT
    fun forceCreateSharedLink(
        @Url url: String,
        @Body configuration: SharedLinkConfigurationBody
    ): Single<SharedLinkDto>

    /**
     * Takes a raw RequestBody instead of SharedLinkConfigurationBody, so the caller builds the
     * patch JSON itself.
     */
    @PATCH
    fun editSharedLink(
        @Url url: String,
        @Body configuration: RequestBody
    ): Single<SharedLinkDto>

    @DELETE
    fun deleteSharedLink(@Url url: String): Completable
}
