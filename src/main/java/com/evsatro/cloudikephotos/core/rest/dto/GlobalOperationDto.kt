/*
 * Gson response model of a bulk operation. It holds the operation's action, its state as a raw
 * string matching the companion constants, counts of total and finished sub-operations, and an
 * optional link to child operations.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class GlobalOperationDto(
    @SerializedName("id") val id: String,
    @SerializedName("created") val createdAt: String,
    @SerializedName("updated") val updatedAt: String,
    @SerializedName("action") val action: String,
    @SerializedName("state") val state: String,
    @SerializedName("operations_count") val operationCount: Int,
    @SerializedName("finished_operations_count") val finishedOperationCount: Int,
    @SerializedName("_links") val links: Links = Links(null)
) {
    /**
     * state is a plain String, so values other than these four are stored as received.
     */
    companion object {
        const val STATE_CREATING_SUB_OPERATIONS = "create_sub_operations"
        const val STATE_ADDED = "added"
        const val STATE_STARTED = "started"
        const val STATE_DONE = "done"
    }

    data class Links(
        @SerializedName("child_operations") val childOperations: LinkDto?
    )
}
