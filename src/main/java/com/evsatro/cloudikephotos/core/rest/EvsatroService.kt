/*
 * Declares the Retrofit REST API for photos, albums, trash, faces, suggestions, families and
 * operations, each call returning an RxJava Single that emits one parsed response or an error.
 * Most calls take the auth token as a header and the user id as a path segment. Listings come in
 * pairs: a First call builds the query from a limit and filters, and a Next call fetches a
 * complete URL passed through @Url as is. Endpoints typed as retrofit2.Response deliver non-2xx
 * replies as values rather than errors, so callers must check the status.
 */
package com.evsatro.cloudikephotos.core.rest

import com.evsatro.cloudikephotos.core.rest.dto.ClientEventsCreateReq
import com.evsatro.cloudikephotos.core.rest.dto.FaceListDto
import com.evsatro.cloudikephotos.core.rest.dto.FamilyCreateReq
import com.evsatro.cloudikephotos.core.rest.dto.FamilyDto
import com.evsatro.cloudikephotos.core.rest.dto.FamilyListDto
import com.evsatro.cloudikephotos.core.rest.dto.FamilyMemberListDto
import com.evsatro.cloudikephotos.core.rest.dto.GlobalOperationCreateReq
import com.evsatro.cloudikephotos.core.rest.dto.GlobalOperationDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemContentDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoDuplicateListDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoItemListDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationCreateRequest
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationListDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotosSummaryDto
import com.evsatro.cloudikephotos.core.rest.dto.SuggestionListDto
import com.evsatro.cloudikephotos.core.rest.dto.UserDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumListDto
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url
import io.reactivex.Single

interface EvsatroService {

    /**
     * Paths without a leading slash resolve against the base URL's path, while those starting with
     * "/" resolve from the host root; the two differ only when the base URL has a path of its own.
     */
    @GET("api/2/users/{userId}")
    fun getUser(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String
    ): Single<UserDto>

    /**
     * Each list element becomes a repeated query parameter, e.g. type ["a","b"] sends
     * type=a&type=b; a null suggestionId leaves the parameter out.
     */
    @GET("/api/2/users/{userId}/photos/albums")
    fun getAlbumsFirst(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Query("type") type: List<String>,
        @Query("limit") limit: Int,
        @Query("suggestion_id__in") suggestionId: List<String>? = null,
    ): Single<AlbumListDto>

    /**
     * An absolute url makes Retrofit ignore the base URL entirely, and no other query parameters
     * are added.
     */
    @GET
    fun getAlbumsNext(
        @Url url: String,
        @Header("Mountbit-Auth") auth: String
    ): Single<AlbumListDto>

    @GET("api/2/users/{userId}/photos")
    fun getPhotosSummary(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
    ): Single<PhotosSummaryDto>

    /**
     * tokens is sent as one value for the prefix filter, and the caller supplies Accept-Language
     * on each request.
     */
    @GET("/api/2/users/{userId}/photos/suggestions")
    fun getSuggestions(
        @Header("Mountbit-Auth") token: String,
        @Header("Accept-Language")
        acceptLanguage: String,
        @Path("userId")
        userId: String,
        @Query("tokens__startswith") tokens: String,
    ): Single<SuggestionListDto>

    @Streaming
    @GET
    fun downloadFile(
        @Header("Range") range: String,
        @Url url: String
    ): Single<retrofit2.Response<ResponseBody>>

    /**
     * A null updated omits updated__gt and lists the whole trash; a value limits the list to items
     * updated after it.
     */
    @GET("api/2/users/{userId}/photos/trash/items/")
    fun getTrashPhotosFirst(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Query("limit") limit: Int,
        @Query("updated__gt") updated: Long?
    ): Single<PhotoItemListDto>

    @GET
    fun getTrashPhotosNext(
        @Header("Mountbit-Auth") auth: String,
        @Url url: String
    ): Single<PhotoItemListDto>

    @GET("api/2/users/{userId}/photos/trash/items/{itemId}/content/")
    fun getTrashedPhotoItemContent(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
    ): Single<MediaItemContentDto>

    @GET("/api/2/users/{userId}/photos/items/{itemId}/duplicates")
    fun getPhotoDuplicateList(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
    ): Single<PhotoDuplicateListDto>

    @GET("api/2/users/{userId}/photos/items/{photoBackendId}")
    fun getPhotoById(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Path("photoBackendId") photoBackendId: String,
    ): Single<MediaItemDto>

    /**
     * Takes a full URL instead of path parameters, so the caller must build the item path.
     */
    @GET
    fun getPhotoItemContent(
        @Url url: String,
        @Header("Mountbit-Auth") auth: String
    ): Single<MediaItemContentDto>

    /**
     * Paged by offset and limit rather than by a Next URL, e.g. offset 0 and then 50 with a limit
     * of 50.
     */
    @GET("/api/2/users/{userId}/photos/items/{itemId}/faces")
    fun getFacesFromPhoto(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Single<FaceListDto>

    @GET("api/2/users/{userId}/photos/items/")
    fun getPhotosByFaceId(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("face_id") id: String,
    ): Single<PhotoItemListDto>

    /**
     * type and suggestionId default to null, which drops them from the query, so the plain call
     * lists items updated after updated, or all items when updated is null.
     */
    @GET("api/2/users/{userId}/photos/items/")
    fun getPhotosFirst(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Query("limit") limit: Int,
        @Query("updated__gt") updated: Long?,
        @Query("suggestion_id__in") suggestionId: List<String>? = null,
        @Query("type") type: String? = null,
    ): Single<PhotoItemListDto>

    @GET
    fun getPhotosNext(
        @Header("Mountbit-Auth") auth: String,
        @Url url: String
    ): Single<PhotoItemListDto>

    @POST("api/2/users/{userId}/photos/operations/")
    fun editPhotoItems(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Body request: PhotoOperationCreateRequest
    ): Single<PhotoOperationDto>

    /**
     * Sends the same request body as editPhotoItems, but to the trash operations path.
     */
    @POST("api/2/users/{userId}/photos/trash/operations/")
    fun editTrashPhotoItems(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Body request: PhotoOperationCreateRequest
    ): Single<PhotoOperationDto>

    /**
     * The __gte and __lte suffixes ask for an inclusive creation window, so an operation created
     * exactly at a boundary matches two adjacent windows.
     */
    @GET("api/2/users/{userId}/photos/operations/")
    fun getPhotoOperationsFirst(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Query("limit") limit: Int,
        @Query("created__gte") createdAfter: Long,
        @Query("created__lte") createdBefore: Long,
    ): Single<PhotoOperationListDto>

    @GET
    fun getPhotoOperationsNext(
        @Header("Mountbit-Auth") auth: String,
        @Url url: String
    ): Single<PhotoOperationListDto>

    @GET("api/2/users/{userId}/photos/trash/operations/")
    fun getTrashPhotoOperationsFirst(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Query("limit") limit: Int,
        @Query("created__gte") createdAfter: Long,
        @Query("created__lte") createdBefore: Long,
    ): Single<PhotoOperationListDto>

    /**
     * An overload of the call above, told apart by the String state parameter. It filters by state
     * and has only a lower bound, exclusive through created__gt.
     */
    @GET("api/2/users/{userId}/photos/trash/operations/")
    fun getTrashPhotoOperationsFirst(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Query("limit") limit: Int,
        @Query("created__gt") createdAfter: Long,
        @Query("state") state: String,
    ): Single<PhotoOperationListDto>

    @GET
    fun getTrashPhotoOperationsNext(
        @Header("Mountbit-Auth") auth: String,
        @Url url: String
    ): Single<PhotoOperationListDto>

    @POST("api/2/users/{userId}/families")
    fun createFamily(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Body request: FamilyCreateReq
    ): Single<FamilyDto>

    @GET("api/2/users/{userId}/families")
    fun getFamilies(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String
    ): Single<FamilyListDto>

    /**
     * Unlike the other family calls, this path sits under family_cloud and takes no user id.
     */
    @DELETE("api/2/family_cloud/families/{familyId}")
    fun deleteFamily(
        @Header("Mountbit-Auth") auth: String,
        @Path("familyId") familyId: String
    ): Single<retrofit2.Response<ResponseBody>>

    @GET("api/2/users/{userId}/families/{familyId}/members")
    fun getFamilyMembers(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Path("familyId") familyId: String
    ): Single<FamilyMemberListDto>

    @DELETE("api/2/users/{userId}/families/{familyId}/members/{memberId}")
    fun deleteFamilyMember(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Path("familyId") familyId: String,
        @Path("memberId") memberId: String
    ): Single<retrofit2.Response<ResponseBody>>

    @POST("/api/2/users/{userId}/photos/global_operations")
    fun createGlobalOperation(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Body body: GlobalOperationCreateReq,
    ): Single<GlobalOperationDto>

    @GET("/api/2/users/{userId}/photos/global_operations/{operationId}")
    fun getGlobalOperation(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Path("operationId") operationId: String,
    ): Single<GlobalOperationDto>

    /**
     * Child operations are fetched through a full URL rather than a path template, like the other
     * Next calls.
     */
    @GET
    fun getChildrenOfGlobalOperation(
        @Header("Mountbit-Auth") auth: String,
        @Url url: String,
    ): Single<PhotoOperationListDto>

    /**
     * The raw response is returned, so a rejected post arrives as a value with a non-2xx code.
     */
    @POST("/api/2/users/{userId}/photos/client_events_for_items")
    fun postClientEvents(
        @Header("Mountbit-Auth") auth: String,
        @Path("userId") userId: String,
        @Body request: ClientEventsCreateReq,
    ): Single<retrofit2.Response<ResponseBody>>

    companion object {
        // Default values for the limit parameter: 500 per request for photo listings and 100 for
        // operation listings.
        const val PHOTO_DEFAULT_LIMIT = 500
        // These templates keep their {userId} and {itemId} placeholders. Retrofit does not fill
        // placeholders in @Url strings, so the caller must substitute both before use.
        const val PHOTO_ITEM_URL_TEMPLATE = "/api/2/users/{userId}/photos/items/{itemId}"
        const val PHOTO_ITEM_TRASH_URL_TEMPLATE =
            "/api/2/users/{userId}/photos/trash/items/{itemId}"
        const val OPERATION_DEFAULT_LIMIT = 100
    }
}
