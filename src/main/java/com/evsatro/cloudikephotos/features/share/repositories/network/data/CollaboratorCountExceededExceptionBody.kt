/*
 * Recognizes the error body for a share that has too many collaborators, matching on the top-level
 * code rather than the detail text, and exposes the limit as detail.max_count.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class CollaboratorCountExceededExceptionBody(
    @SerializedName("code") val code: String,
    @SerializedName("description") val description: String,
    @SerializedName("detail") val detail: Details,
) {
    companion object {
        private const val EXCEPTION_IDENTIFIER = "CollaboratorsCountExceededError"

        /**
         * Returns null on malformed JSON or when the code is different.
         */
        fun fromJson(json: String): CollaboratorCountExceededExceptionBody? {
            return runCatching {
                Gson().fromJson(json, CollaboratorCountExceededExceptionBody::class.java).takeIf {
                    it.code == EXCEPTION_IDENTIFIER
                }
            }.getOrNull()
        }
    }

    data class Details(
        @SerializedName("max_count") val maxCount: Int,
    )
}
