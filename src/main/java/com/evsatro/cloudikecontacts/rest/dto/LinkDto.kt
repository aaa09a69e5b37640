/*
 * Gson link holder; the JSON key templated fills the template flag.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

data class LinkDto(
    @SerializedName("href")
    val href: String,
    @SerializedName("templated")
    var template: Boolean = false
)
