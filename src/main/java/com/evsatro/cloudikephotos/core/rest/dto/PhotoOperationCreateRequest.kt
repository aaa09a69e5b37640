/*
 * Request body that applies an action to a list of source IDs; sourcesType says how the backend
 * should read those IDs and defaults to item.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class PhotoOperationCreateRequest(
    @SerializedName("action") val action: String,
    @SerializedName("sources") val sources: List<String>,
    @SerializedName("sources_type") val sourcesType: String = SOURCES_TYPE_ITEM,
) {
    /**
     * Wire values for the action and sources_type fields, sent exactly as written.
     */
    companion object {
        const val ACTION_ADD_ITEMS = "add_items"
        const val ACTION_DELETE_ITEMS = "delete_items"

        const val SOURCES_TYPE_ITEM = "item"
        const val SOURCES_TYPE_STORAGE_OBJECT = "storage_object"
        const val SOURCES_TYPE_FS2_PATH = "fs2_path"
    }
}
