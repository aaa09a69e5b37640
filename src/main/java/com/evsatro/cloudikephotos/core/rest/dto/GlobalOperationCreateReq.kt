/*
 * Request body naming a bulk action, one of the companion's action strings, optionally with
 * constraints.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * When constraints is null, Gson's default settings omit the key, so only action is sent.
 */
data class GlobalOperationCreateReq(
    @SerializedName("action") val action: String,
    @SerializedName("constraints") val constraints: Constraints? = null
) {
    companion object {
        const val DELETE_ALL = "delete_all_items"
        const val CLEAR_TRASH = "clear_trash"
        const val RESTORE_ALL = "full_restore"
    }

    data class Constraints(
        @SerializedName("item_id__nin") val excludedItemIds: List<String>
    )
}
