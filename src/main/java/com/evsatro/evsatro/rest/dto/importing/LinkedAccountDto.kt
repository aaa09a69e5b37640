/*
 * Holds one linked account decoded by Gson from JSON, with its created and updated timestamps kept
 * as raw strings.
 */
package com.evsatro.evsatro.rest.dto.importing

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * The JSON key id maps to accountId, while external_account_id fills a separate property.
 */
@Keep
data class LinkedAccountDto(
    @SerializedName("created") val created: String,
    @SerializedName("updated") val updated: String,

    @SerializedName("type") val type: String,
    @SerializedName("external_account_id") val externalAccountId: String,
    @SerializedName("name") val name: String,
    @SerializedName("id") val accountId: String,
)
