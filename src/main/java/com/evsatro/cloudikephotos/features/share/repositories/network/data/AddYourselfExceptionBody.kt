/*
 * Parses a server error body with Gson and keeps it only when its detail says the share owner
 * tried to add themselves as a collaborator.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class AddYourselfExceptionBody(
    @SerializedName("code") val code: String,
    @SerializedName("description") val description: String,
    @SerializedName("detail") val detail: Details,
) {
    companion object {
        private const val EXCEPTION_IDENTIFIER = "The owner of the share cannot be a collaborator"

        /**
         * Returns null for malformed JSON or for a body whose detail text is different; a missing
         * detail throws inside runCatching and also gives null.
         */
        fun fromJson(json: String): AddYourselfExceptionBody? {
            return runCatching {
                Gson().fromJson(json, AddYourselfExceptionBody::class.java).takeIf {
                    it.detail.phoneOrEmail == EXCEPTION_IDENTIFIER
                }
            }.getOrNull()
        }
    }

    data class Details(
        @SerializedName("phone_or_email") val phoneOrEmail: String,
    )
}
