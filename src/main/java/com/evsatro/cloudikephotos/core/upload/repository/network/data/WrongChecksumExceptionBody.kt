/*
 * Recognises an error body reporting a checksum mismatch by parsing JSON with Gson and comparing
 * detail.checksum to a fixed message.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class WrongChecksumExceptionBody(
    @SerializedName("code") val code: String,
    @SerializedName("description") val description: String,
    @SerializedName("detail") val detail: Details,
) {
    companion object {
        /**
         * The comparison is exact, so any other wording makes fromJson return null.
         */
        private const val EXCEPTION_IDENTIFIER =
            "The checksum of uploaded data does not match the value received from the client."

        // Returns the parsed body only when it reports a checksum mismatch, otherwise null.
        fun fromJson(json: String): WrongChecksumExceptionBody? {
            // Malformed JSON, or a missing detail that throws on access, is caught and turned into
            // null, so callers get only a matching body or null.
            return try {
                Gson().fromJson(json, WrongChecksumExceptionBody::class.java)
                    .takeIf { it.detail.checksum == EXCEPTION_IDENTIFIER }
            } catch (t: Throwable) {
                null
            }
        }
    }

    data class Details(
        @SerializedName("checksum") val checksum: String,
    )
}
