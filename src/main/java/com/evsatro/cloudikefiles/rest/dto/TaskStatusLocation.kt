/*
 * Gson-mapped holder for the single location string a server response returns.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class TaskStatusLocation(
    @SerializedName("location")
    val location: String = ""
)
