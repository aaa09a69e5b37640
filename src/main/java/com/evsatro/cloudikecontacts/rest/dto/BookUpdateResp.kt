/*
 * Models the server's reply about a book update: the state, raw timestamp strings, a status and
 * code result, and an optional self link from which the update id is cut.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

data class BookUpdateResp(
    @SerializedName("state")
    val state: String = "",
    @SerializedName("created")
    val createdAt: String = "",
    @SerializedName("updated")
    val updatedAt: String = "",
    @SerializedName("result")
    val result: Result,
    @SerializedName("_links")
    val links: Links? = null
) {
    data class Result(
        @SerializedName("status")
        val status: Int,
        @SerializedName("code")
        val code: String
    )

    data class Links(
        @SerializedName("self")
        val self: LinkDto? = null
    )

    // Part of the self link after "updates/", without a trailing slash
    val updateId: String get() {
        /**
         * For example, "…/updates/abc/" gives "abc"; an href without "updates/" is returned whole,
         * and a missing link gives "".
         */
        return links?.self?.href?.substringAfter("updates/")?.let {
            if (it.endsWith("/")) it.substring(0, it.length - "/".length)
            else it
        } ?: ""
    }

    fun isDone(): Boolean {
        return state == "done"
    }
}
