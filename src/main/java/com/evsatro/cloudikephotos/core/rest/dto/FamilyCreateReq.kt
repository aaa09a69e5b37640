/*
 * Request body that creates a family by name; the family stays closed unless isOpened is set.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import com.google.gson.annotations.SerializedName

data class FamilyCreateReq(
    @SerializedName("name") val name: String,
    @SerializedName("is_opened") val isOpened: Boolean = false
)
