/*
 * Result of a multi-path delete: success and failed counts plus node metadata, which default to
 * zero, zero and an empty list.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class MultiDeleteResult(
    @SerializedName("success") val numSuccessful: Int = 0,
    @SerializedName("failed") val numFailed: Int = 0,
    @SerializedName("nodes") val nodes: List<FileMetadata> = emptyList()
)
