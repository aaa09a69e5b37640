/*
 * Describes a finished album operation as Gson-mapped data, with one overall result and a list of
 * per-output results that share the same Result and Detail shapes.
 */
package com.evsatro.cloudikephotos.features.websocket.data.albums

import com.google.gson.annotations.SerializedName

data class AlbumOperationDoneDto(
    @SerializedName("created") val created: Long,
    @SerializedName("updated") val updated: Long,
    @SerializedName("action") val action: String,
    @SerializedName("author_id") val authorId: Long,
    @SerializedName("author_name") val authorName: String,
    @SerializedName("sources_type") val sourcesType: String,
    @SerializedName("sources") val sources: List<String>,
    @SerializedName("state") val state: String,
    @SerializedName("result") val result: Result,
    @SerializedName("output") val output: List<Result>,
    @SerializedName("id") val id: String,
    @SerializedName("_links") val _links: String,
) {
    /**
     * Used both for the top-level result and for each entry of output.
     */
    data class Result(
        @SerializedName("status") val status: Long,
        @SerializedName("code") val code: String,
        @SerializedName("detail") val detail: Detail,
    )

    /**
     * Holds only item_id, keeping the snake_case key as the property name.
     */
    data class Detail(
        @SerializedName("item_id") val item_id: String,
    )
}
