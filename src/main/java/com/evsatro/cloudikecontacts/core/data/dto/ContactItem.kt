/*
 * Holds every field of one card as a nullable value with a default, so a card can be built from
 * any subset and Gson can read a partial one. The nested classes carry the multi-valued parts,
 * each with a type label. As a data class, its equality and toString cover all fields, hash
 * included, so a card read from the device (hash null) never equals the same card read back with
 * its hash.
 */
package com.evsatro.cloudikecontacts.core.data.dto

import com.google.gson.annotations.SerializedName

/**
 * One contact card as the backend keeps it in a book. The serialized names are the card keys that
 * ContactParserOnSub reads back. hash is the backend's key of a stored card; cards read from the
 * device have none.
 */
data class ContactItem(
    val hash: String? = null,
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("full_name")
    val fullName: String? = null,
    @SerializedName("given_name")
    val givenName: String? = null,
    @SerializedName("additional_name")
    val additionalName: String? = null,
    @SerializedName("family_name")
    val familyName: String? = null,
    @SerializedName("yomi_name")
    val yomiName: String? = null,
    @SerializedName("yomi_given_name")
    val yomiGivenName: String? = null,
    @SerializedName("yomi_additional_name")
    val yomiAdditionalName: String? = null,
    @SerializedName("yomi_family_name")
    val yomiFamilyName: String? = null,
    @SerializedName("yomi_organization")
    val yomiOrganization: String? = null,
    @SerializedName("prefix")
    val prefix: String? = null,
    @SerializedName("suffix")
    val suffix: String? = null,
    @SerializedName("maiden_name")
    val maidenName: String? = null,
    @SerializedName("nickname")
    val nickname: String? = null,
    @SerializedName("gender")
    val gender: String? = null,
    @SerializedName("initials")
    val initials: String? = null,
    @SerializedName("short_name")
    val shortName: String? = null,
    @SerializedName("organization")
    val organization: String? = null,
    @SerializedName("department")
    val department: String? = null,
    @SerializedName("job_title")
    val jobTitle: String? = null,
    @SerializedName("photo")
    val photo: String? = null,
    @SerializedName("note")
    val note: String? = null,
    @SerializedName("phone_numbers")
    val phones: List<TypedValue>? = null,
    @SerializedName("email_addresses")
    val emails: List<TypedValue>? = null,
    @SerializedName("postal_addresses")
    val postalAddresses: List<Address>? = null,
    @SerializedName("IMPPs")
    val impps: List<InstantMessage>? = null,
    @SerializedName("events")
    val events: List<Event>? = null,
    @SerializedName("related_names")
    val relations: List<TypedValue>? = null,
    @SerializedName("URLs")
    val urls: List<TypedValue>? = null,
    @SerializedName("sip_addresses")
    val sipAddresses: List<TypedValue>? = null,
    @SerializedName("social_profiles")
    val socialProfiles: List<SocialProfile>? = null
) {
    // Used for phones, emails, related names, URLs and SIP addresses: a type label, the value, and
    // primary, which stays null when the source does not say.
    data class TypedValue(
        @SerializedName("type")
        val type: String,
        @SerializedName("value")
        val value: String?,
        @SerializedName("primary")
        val primary: Boolean? = null
    )

    /**
     * value is the whole formatted address; subject is the region.
     */
    data class Address(
        @SerializedName("type")
        val type: String,
        @SerializedName("value")
        val value: String?,
        @SerializedName("street")
        val street: String?,
        @SerializedName("city")
        val city: String?,
        @SerializedName("subject")
        val subject: String?,
        @SerializedName("country")
        val country: String?,
        @SerializedName("postal")
        val postal: String?,
        @SerializedName("pobox")
        val pobox: String?,
        @SerializedName("neighborhood")
        val neighborhood: String?
    )

    /**
     * label names the messenger service (the IM protocol).
     */
    data class InstantMessage(
        @SerializedName("type")
        val type: String?,
        @SerializedName("value")
        val value: String,
        @SerializedName("label")
        val label: String?
    )

    // Both fields are required strings; the date is kept as the text it arrived in, not parsed.
    data class Event(
        @SerializedName("type")
        val type: String,
        @SerializedName("value")
        val value: String
    )

    // Its user id key is "userId", not snake case like the card keys; every field but type may be
    // null.
    data class SocialProfile(
        @SerializedName("type")
        val type: String,
        @SerializedName("label")
        val label: String?,
        @SerializedName("username")
        val username: String?,
        @SerializedName("userId")
        val userId: String?,
        @SerializedName("url")
        val url: String?
    )

    /**
     * One-line summary with only name, phones and emails; other fields are left out.
     */
    fun shortDescription(): String {
        // Lists print through their data class toString; an empty card gives "fullName= null,
        // phones= null, emails= null".
        return "fullName= $fullName, phones= $phones, emails= $emails"
    }
}
