/*
 * Parses an error body with Gson and accepts it only when detail.phone_or_email carries the
 * already-added message, which separates a duplicate collaborator from other failures.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class AlreadyExistExceptionBody(
    @SerializedName("code") val code: String,
    @SerializedName("description") val description: String,
    @SerializedName("detail") val detail: Details,
) {
    companion object {
        private const val EXCEPTION_IDENTIFIER = "This collaborator already added"

        /**
         * A parse failure, a missing detail or any other message is absorbed by runCatching or
         * takeIf, and the result is null.
         */
        fun fromJson(json: String): AlreadyExistExceptionBody? {
            return runCatching {
                Gson().fromJson(json, AlreadyExistExceptionBody::class.java).takeIf {
                    it.detail.phoneOrEmail == EXCEPTION_IDENTIFIER
                }
            }.getOrNull()
        }
    }

    data class Details(
        @SerializedName("phone_or_email") val phoneOrEmail: String,
    )
}
