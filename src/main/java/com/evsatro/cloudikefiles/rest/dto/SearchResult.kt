/*
 * One page of search results as FileMetadata, defaulting to empty content and isLastPage true.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class SearchResult(
    @SerializedName("content") val content: List<FileMetadata> = emptyList(),
    @SerializedName("is_last_page") val isLastPage: Boolean = true,
)
