/*
 * Gson request body for creating a book, sent with book_id and name keys.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

data class BookCreateReq(
    @SerializedName("book_id")
    val id: String,
    @SerializedName("name")
    val name: String
)
