/*
 * Declares the Retrofit HTTP calls to the backend REST API: reading, linking and deleting Google
 * and Dropbox accounts, creating, listing and cancelling import tasks, and fetching settings, user
 * info, links and offers. Most calls send a session token in the "Mountbit-Auth" header and put
 * the user id into the path. Methods that return Response<T> let the caller check the status code
 * and error body. Methods that return a DTO directly throw Retrofit's HttpException on a non-2xx
 * status, so callers must catch it.
 */
package importing

import com.evsatro.evsatro.rest.dto.importing.DeleteAccountResp
import com.evsatro.evsatro.rest.dto.importing.GetAccountInfoResp
import com.evsatro.evsatro.rest.dto.importing.ImportTaskDto
import com.evsatro.evsatro.rest.dto.importing.ImportTasksResp
import com.evsatro.evsatro.rest.dto.importing.LinkedAccountDto
import com.evsatro.evsatro.rest.dto.links.LinksResp
import com.evsatro.evsatro.rest.dto.offer.OfferResp
import com.evsatro.evsatro.rest.dto.userinfo.UserInfoResp
import com.evsatro.evsatro.rest.dto.usersettings.UserSettingsResp

import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface ImportApi {
    /**
     * Wrapped in Response so a caller can tell a failed lookup from a linked account by status
     * code, without catching an exception.
     */
    @GET("api/3/users/{userId}/linked_accounts/google")
    suspend fun getGoogleAccount(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") id: String
    ): Response<GetAccountInfoResp>

    @GET("api/3/users/{userId}/linked_accounts/dropbox")
    suspend fun getDropboxAccount(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") id: String
    ): Response<GetAccountInfoResp>

    /**
     * Unlike the Google variant, this call also forwards a raw cookie header; code and state go in
     * the query string, not the body.
     */
    @POST("api/3/users/{userId}/linked_accounts/dropbox")
    suspend fun linkDropboxAccount(
        @Header("cookie") cookie: String,
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Query("code") code: String,
        @Query("state") state: String
    ): LinkedAccountDto

    @POST("api/3/users/{userId}/linked_accounts/google")
    suspend fun linkGoogleAccount(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Query("code") code: String,
        @Query("state") state: String
    ): LinkedAccountDto

    /**
     * account_id picks which linked account the import task reads from.
     */
    @POST("api/3/users/{userId}/fs/import_tasks")
    suspend fun createImportTask(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Query("account_id") accountId: String
    ): ImportTaskDto

    /**
     * The "all" path segment removes an account by id whatever provider it belongs to.
     */
    @DELETE("api/3/users/{userId}/linked_accounts/all/{accountId}")
    suspend fun deleteLinkedAccount(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("accountId") accountId: String,
    ): Response<DeleteAccountResp>

    /**
     * Needs neither a token nor a user id.
     */
    @GET("api/2")
    suspend fun getLinks(): LinksResp

    @GET("api/3/users/{userId}/settings_values")
    suspend fun getSettingsValues(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String
    ): UserSettingsResp

    @GET
    suspend fun fetchUserSettings(
        @Header("Mountbit-Auth") authToken: String,
        @Url url: String
    ): UserSettingsResp

    @GET("api/3/users/{userId}/fs/import_tasks")
    suspend fun getImportTasks(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String
    ): ImportTasksResp

    @GET("api/3/users/{userId}")
    suspend fun getUserInfo(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String
    ): UserInfoResp

    @PUT("api/3/users/{userId}/fs/import_tasks/{taskId}")
    @FormUrlEncoded
    suspend fun cancelImportTask(
        @Header("Mountbit-Auth") authToken: String,
        @Field("cancelled") cancelled: Boolean,
        @Path("userId") userId: String,
        @Path("taskId") taskId: String,
    ): Response<ImportTaskDto>

    /**
     * Response<Unit> discards the body; only the status shows whether the language change was
     * accepted.
     */
    @POST("api/3/accounts/change_profile/")
    suspend fun changeProfile(
        @Header("Mountbit-Auth") authToken: String,
        @Query("lang") lang: String
    ): Response<Unit>

    /**
     * Needs no token; the tenant and language are passed as query parameters.
     */
    @GET("api/3/offers/")
    suspend fun getOffer(
        @Query("tenant_name") tenantName: String,
        @Query("lang") lang: String
    ): OfferResp
}
