/*
 * Retrofit interface for photo info and resource checks, both passing the auth token in the
 * Mountbit-Auth header.
 */
package com.evsatro.cloudikecleaner.rest

import com.evsatro.cloudikecleaner.rest.dto.PhotoInfoDto
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Url

interface EvsatroService {
    @GET("api/2/users/{userId}/photos/")
    suspend fun getPhotosInfo(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String
    ): PhotoInfoDto

    @HEAD
    suspend fun checkMediaResource(
        @Url url: String,
        @Header("Mountbit-Auth") authToken: String
    ): Response<Void>
}
