package com.evsatro.cloudikecontacts.rest

import com.evsatro.cloudikecontacts.core.uploader.RequestProgressBody
import com.evsatro.cloudikecontacts.rest.dto.BookCreateReq
import com.evsatro.cloudikecontacts.rest.dto.BookDto
import com.evsatro.cloudikecontacts.rest.dto.BookListDto
import com.evsatro.cloudikecontacts.rest.dto.BookUpdateResp
import qg.t_2
import sd.u_2
import tg.Body
import tg.GET
import tg.Header
import tg.Path
import tg.POST
import tg.Query
import tg.Streaming
import tg.Url
import wf.ResponseBody

internal interface EvsatroService {

    /**
     * Pages through books with offset and limit. The token is sent in the Mountbit-Auth header on
     * every authenticated call.
     */
    @GET("/api/3/users/{userId}/contacts/books")
    fun getBooks(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): u_2<BookListDto>

    @GET("/api/3/users/{userId}/contacts/books/{bookId}")
    fun getBook(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String
    ): u_2<BookDto>

    @POST("/api/3/users/{userId}/contacts/books/")
    fun createBook(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Body bookCreateReq: BookCreateReq
    ): u_2<BookDto>

    /**
     * Without a leading slash this path resolves against the base URL path, unlike the book calls.
     * The body streams the file with progress callbacks.
     */
    @POST("api/3/users/{userId}/contacts/books/{bookId}/updates/")
    fun postUpdate(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String,
        @Body fileBody: RequestProgressBody
    ): u_2<BookUpdateResp>

    @GET("api/3/users/{userId}/contacts/books/{bookId}/updates/{updateId}/")
    fun getUpdate(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String,
        @Path("updateId") updateId: String
    ): u_2<BookUpdateResp>

    @Streaming
    @GET
    fun downloadFile(@Url url: String): u_2<t_2<ResponseBody>>
}
