/*
 * Retrofit declaration of the photo upload HTTP API, with each call returned as an RxJava Single.
 * Relative paths resolve against the base URL of the Retrofit builder. The resumable methods
 * instead take an absolute @Url and carry the tus resumable-upload headers.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network

import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationCreateRequest
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotosSummaryDto
import com.evsatro.cloudikephotos.core.upload.repository.network.data.CreateStorageObjectRequest
import com.evsatro.cloudikephotos.core.upload.repository.network.data.ProxyRequestProgressBody
import com.evsatro.cloudikephotos.core.upload.repository.network.data.ResumablePhotoGetResponse
import com.evsatro.cloudikephotos.core.upload.repository.network.data.StorageObjectPartGetResponse

import retrofit2.Response

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

import okhttp3.ResponseBody

interface UploadService {
    /**
     * The response carries links.uploadItem.href, which UploadNetworkRepositoryImpl reads as the
     * proxy upload link template.
     */
    @GET("api/2/users/{userId}/photos")
    fun getPhotosSummary(
        @Path("userId") userId: String
    ): Single<PhotosSummaryDto>

    /**
     * Returns the raw Response, so the caller reads the status code and headers itself instead of
     * getting a parsed body.
     */
    @POST("api/2/users/{userId}/photos/storage/")
    fun createPhotoStorageObject(
        @Path("userId") userId: String,
        @Body request: CreateStorageObjectRequest
    ): Single<Response<ResponseBody>>

    @GET("api/2/users/{userId}/photos/storage/{objectId}/{partId}/")
    fun getPhotoStorageObjectPart(
        @Path("userId") userId: String,
        @Path("objectId") objectId: String,
        @Path("partId") partId: String,
    ): Single<StorageObjectPartGetResponse>

    @POST("api/2/users/{userId}/photos/operations/")
    fun createPhotoOperation(
        @Path("userId") userId: String,
        @Body body: PhotoOperationCreateRequest
    ): Single<PhotoOperationDto>

    @GET("api/2/users/{userId}/photos/operations/{operationId}")
    fun getPhotoOperation(
        @Path("userId") userId: String,
        @Path("operationId") operationId: String
    ): Single<PhotoOperationDto>

    @GET("api/2/users/{userId}/photos/items/{itemId}")
    fun getPhotoItem(
        @Path("userId") userId: String,
        @Path("itemId") itemId: String
    ): Single<MediaItemDto>

    /**
     * Under the tus protocol a HEAD reports how many bytes the server already holds in the
     * Upload-Offset response header, so only the Response with no body is needed.
     */
    @HEAD
    fun headResumablePhoto(
        @Url url: String,
        @Header("Tus-Resumable") tusResumable: String
    ): Single<Response<Void>>

    @GET
    fun getResumablePhoto(
        @Url url: String,
        @Header("Tus-Resumable") tusResumable: String
    ): Single<ResumablePhotoGetResponse>

    /**
     * Sends the whole remaining body in one request; Expect: 100-continue lets the server refuse
     * before the body is streamed.
     */
    @PUT
    fun putResumablePhoto(
        @Url url: String,
        @Header("Upload-Params") auth: String,
        @Body body: ProxyRequestProgressBody,
        @Header("Expect") expect: String = "100-continue"
    ): Single<Response<MediaItemDto>>

    /**
     * Resumes an upload: under tus, Upload-Offset must equal the server's current offset, and the
     * body has to begin at that byte, which ProxyRequestProgressBody does by skipping offset
     * bytes.
     */
    @PATCH
    fun patchResumablePhoto(
        @Url url: String,
        @Header("Upload-Offset") offset: String,
        @Header("Tus-Resumable") tusResumable: String,
        @Body patch: ProxyRequestProgressBody,
        @Header("Expect") expect: String = "100-continue"
    ): Single<MediaItemDto>
}
