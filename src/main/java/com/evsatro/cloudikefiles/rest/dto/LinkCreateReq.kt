/*
 * Gson request carrying only the path to create a link for.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class LinkCreateReq(
    @SerializedName("path") val path: String
)
