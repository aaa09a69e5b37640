/*
 * Declares the Retrofit calls to the remote file API, each returned as an RxJava Single that sends
 * its request when subscribed. Most calls carry the token in a Mountbit-Auth header. Calls typed
 * with a DTO fail with HttpException on a non-2xx reply, while calls returning
 * Response<ResponseBody> still succeed, so the caller must check the status. multiDelete yields a
 * task location, and the task endpoints are then read by taskId.
 */
package com.evsatro.cloudikefiles.rest

import com.evsatro.cloudikefiles.rest.dto.FileCreateReq
import com.evsatro.cloudikefiles.rest.dto.FileCreateResp
import com.evsatro.cloudikefiles.rest.dto.FileFromTo
import com.evsatro.cloudikefiles.rest.dto.FileGetResp
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.FileMultiDeleteReq
import com.evsatro.cloudikefiles.rest.dto.FilePartCreateReq
import com.evsatro.cloudikefiles.rest.dto.FilePartCreateResp
import com.evsatro.cloudikefiles.rest.dto.FileRenameReq
import com.evsatro.cloudikefiles.rest.dto.FolderCreateReq
import com.evsatro.cloudikefiles.rest.dto.FolderDeleteReq
import com.evsatro.cloudikefiles.rest.dto.LinkCreateReq
import com.evsatro.cloudikefiles.rest.dto.LinkDeleteReq
import com.evsatro.cloudikefiles.rest.dto.MultiDeleteResult
import com.evsatro.cloudikefiles.rest.dto.SearchResult
import com.evsatro.cloudikefiles.rest.dto.TaskStatus
import com.evsatro.cloudikefiles.rest.dto.TaskStatusLocation

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

import io.reactivex.Single

interface EvsatroService {

    /**
     * Retrofit percent-encodes the path value, including any slashes in it, because encoded is not
     * set; deleted defaults to false only for Kotlin callers.
     */
    @GET("api/2/metadata/{path}/")
    fun getMetadata(
        @Header("Mountbit-Auth") authToken: String,
        @Path("path") path: String,
        @Query("listing") listing: Boolean,
        @Query("deleted") deleted: Boolean = false,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Single<FileMetadata>

    @GET("api/2/files/get/{path}")
    fun getFile(
        @Header("Mountbit-Auth") authToken: String,
        @Path("path") path: String,
        @Query("for_view") forView: Boolean,
    ): Single<FileGetResp>

    @Streaming
    @GET
    fun downloadFile(
        @Header("Range") range: String,
        @Url url: String,
    ): Single<Response<ResponseBody>>

    /**
     * The caller supplies the full target address; the POST has no body and the reply is decoded
     * as FileMetadata.
     */
    @POST
    fun confirmFileUploaded(
        @Header("Mountbit-Auth") authToken: String,
        @Url url: String,
    ): Single<FileMetadata>

    @POST("api/2/files/create_part/")
    fun createFilePart(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FilePartCreateReq,
    ): Single<FilePartCreateResp>

    @POST("api/2/files/create/")
    fun createFile(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FileCreateReq,
    ): Single<FileCreateResp>

    /**
     * The raw response means an error status arrives as a successful Single, so check isSuccessful
     * or code() before treating the folder as created.
     */
    @POST("api/2/fileops/folder_create/")
    fun createFolder(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FolderCreateReq,
    ): Single<Response<ResponseBody>>

    @POST("api/2/fileops/move/")
    fun move(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FileFromTo,
    ): Single<Response<ResponseBody>>

    @POST("api/2/fileops/copy/")
    fun copy(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FileFromTo,
    ): Single<Response<ResponseBody>>

    @POST("api/2/fileops/rename/")
    fun rename(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FileRenameReq,
    ): Single<Response<ResponseBody>>

    @POST("api/2/links/create/")
    fun createLink(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: LinkCreateReq,
    ): Single<Response<ResponseBody>>

    @POST("api/2/links/delete/")
    fun deleteLink(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: LinkDeleteReq,
    ): Single<Response<ResponseBody>>

    /**
     * Takes a FolderDeleteReq body and returns the raw response, unlike multiDelete, which returns
     * a task location.
     */
    @POST("api/2/fileops/delete/")
    fun delete(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FolderDeleteReq,
    ): Single<Response<ResponseBody>>

    /**
     * Retrofit leaves null filters out of the query string, and a non-null fileTypes list becomes
     * one parameter per element: ["a","b"] gives file_types=a&file_types=b.
     */
    @GET("api/2/files/search/")
    fun search(
        @Header("Mountbit-Auth") authToken: String,
        @Query("query") query: String,
        @Query("path") path: String,
        @Query("file_types") fileTypes: List<String>?,
        @Query("created_from") createdFrom: Long?,
        @Query("created_to") createdTo: Long?,
        @Query("modified_from") modifiedFrom: Long?,
        @Query("modified_to") modifiedTo: Long?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Single<SearchResult>

    @POST("api/2/fileops/multi/delete/")
    fun multiDelete(
        @Header("Mountbit-Auth") authToken: String,
        @Body body: FileMultiDeleteReq,
    ): Single<TaskStatusLocation>

    @GET("api/2/task/{taskId}/")
    fun getTaskStatus(
        @Header("Mountbit-Auth") authToken: String,
        @Path("taskId") taskId: String,
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Single<TaskStatus>

    /**
     * Shares its URL with getTaskResult; only the declared response type differs, so the caller
     * must pick the one matching the task it started.
     */
    @GET("api/2/task/{taskId}/result/")
    fun getMultiDeleteTaskResult(
        @Header("Mountbit-Auth") authToken: String,
        @Path("taskId") taskId: String,
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Single<MultiDeleteResult>

    @GET("api/2/task/{taskId}/result/")
    fun getTaskResult(
        @Header("Mountbit-Auth") authToken: String,
        @Path("taskId") taskId: String,
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Single<FileMetadata>
}
