/*
 * Pairs a hash with a versioned contact card whose JSON keys are mapped through Gson's
 * SerializedName.
 */
package com.evsatro.cloudikecontacts.core.data.internaldto

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.google.gson.annotations.SerializedName

data class BookContactCardDto(
    val hash: String,
    val bookCard: BookCard

) {
    /**
     * Metadata around a ContactItem; deleted is the only nullable field and defaults to null when
     * omitted from the constructor.
     */
    data class BookCard(
        @SerializedName("version")
        val version: Int,
        @SerializedName("created")
        val created: String,
        @SerializedName("updated")
        val updated: String,
        @SerializedName("deleted")
        val deleted: String? = null,
        @SerializedName("card")
        val card: ContactItem
    )
}
