/*
 * Retrofit declaration of the contacts book API. It lists, fetches and creates a user's books,
 * uploads a book update file, re-reads an update's state, and downloads from any URL. Every book
 * call sends the auth token in the Mountbit-Auth header and returns an RxJava Single, which emits
 * the parsed DTO or an error.
 */
package com.evsatro.cloudikecontacts.rest

import com.evsatro.cloudikecontacts.core.uploader.RequestProgressBody
import com.evsatro.cloudikecontacts.rest.dto.BookCreateReq
import com.evsatro.cloudikecontacts.rest.dto.BookDto
import com.evsatro.cloudikecontacts.rest.dto.BookListDto
import com.evsatro.cloudikecontacts.rest.dto.BookUpdateResp
import io.reactivex.Single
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

internal interface EvsatroService {

    /**
     * Paged listing: offset is the number of books to skip and limit is the largest page size.
     */
    @GET("/api/3/users/{userId}/contacts/books")
    fun getBooks(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Single<BookListDto>

    @GET("/api/3/users/{userId}/contacts/books/{bookId}")
    fun getBook(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String
    ): Single<BookDto>

    @POST("/api/3/users/{userId}/contacts/books/")
    fun createBook(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Body bookCreateReq: BookCreateReq
    ): Single<BookDto>

    /**
     * Without a leading slash, Retrofit resolves this path against the base URL's path instead of
     * the host root. The RequestProgressBody reports upload progress while it is being written.
     */
    @POST("api/3/users/{userId}/contacts/books/{bookId}/updates/")
    fun postUpdate(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String,
        @Body fileBody: RequestProgressBody
    ): Single<BookUpdateResp>

    /**
     * Fetches a single update of a book by its id, so its current state can be read again after
     * the upload.
     */
    @GET("api/3/users/{userId}/contacts/books/{bookId}/updates/{updateId}/")
    fun getUpdate(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String,
        @Path("updateId") updateId: String
    ): Single<BookUpdateResp>

    @Streaming
    @GET
    fun downloadFile(@Url url: String): Single<Response<ResponseBody>>
}
