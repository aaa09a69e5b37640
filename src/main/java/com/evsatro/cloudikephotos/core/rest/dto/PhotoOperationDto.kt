/*
 * Gson-mapped photo operation with its id, timestamps, action, state string, an optional overall
 * result and optional per-source outputs. Result and each Output carry a code and a numeric
 * status. Outputs may also carry a detail with an item ID, which collectItemIds reads.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * A photo operation as returned by the backend, with its state, overall
 * result and per-source outputs.
 */
data class PhotoOperationDto(
    @SerializedName("id") val id: String,
    @SerializedName("created") val createdAt: Long,
    @SerializedName("updated") val updatedAt: Long,
    @SerializedName("action") val action: String,
    @SerializedName("state") val state: String,
    @SerializedName("result") val result: Result? = null,
    @SerializedName("output") val outputs: List<Output>? = null,
) {
    /**
     * Overall outcome of the operation; the field stays null when the response has no result.
     */
    data class Result(
        @SerializedName("code") val code: String,
        @SerializedName("status") val status: Int,
    )

    /**
     * One entry per source; collectItemIds keeps only entries with status 200 and a non-empty
     * detail.itemId, and treats a null outputs list as empty.
     */
    data class Output(
        @SerializedName("code") val code: String,
        @SerializedName("status") val status: Int,
        @SerializedName("detail") val detail: Detail? = null,
    ) {
        data class Detail(
            @SerializedName("item_id") val itemId: String,
        )
    }

    /** Possible values of [state]. */
    companion object {
        const val STATE_ADDED = "added"
        const val STATE_CREATING_SUB_OPERATIONS = "create_sub_operations"
        const val STATE_DONE = "done"
        const val STATE_STARTED = "started"
    }
}
