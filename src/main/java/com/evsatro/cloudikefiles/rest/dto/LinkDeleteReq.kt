/*
 * Gson request carrying only the path whose link is deleted.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class LinkDeleteReq(
    @SerializedName("path") val path: String
)
