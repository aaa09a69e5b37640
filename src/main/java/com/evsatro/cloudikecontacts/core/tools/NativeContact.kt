/*
 * Holds one contact's data as a plain mutable record. The outer class keeps the single-valued
 * fields: names, organization, note and photo. Its lists gather instances of the nested immutable
 * classes for details that can repeat. No logic links the fields, so callers fill and read them
 * directly.
 */
package com.evsatro.cloudikecontacts.core.tools

/**
 * Every field defaults to null or to a new empty list, so a no-argument instance is valid. Each
 * instance gets its own ArrayList, and because the lists are vars they can be replaced as well as
 * appended to.
 */
data class NativeContact (
    var accountName: String? = null,
    var accountType: String? = null,
    var id: String? = null,
    var displayName: String? = null,
    var givenName: String? = null,
    var familyName: String? = null,
    var prefix: String? = null,
    var middleName: String? = null,
    var suffix: String? = null,
    var phoneticName: String? = null,
    var phoneticGivenName: String? = null,
    var phoneticMiddleName: String? = null,
    var phoneticFamilyName: String? = null,
    var phoneticOrganizationName: String? = null,
    var nickname: String? = null,
    var maidenName: String? = null,
    var initials: String? = null,
    var shortName: String? = null,
    var company: String? = null,
    var department: String? = null,
    var jobTitle: String? = null,
    var note: String? = null,
    var photo: ByteArray? = null,
    var phones: ArrayList<Phone> = ArrayList(),
    var emails: ArrayList<Email> = ArrayList(),
    var urls: ArrayList<Url> = ArrayList(),
    var relations: ArrayList<Relation> = ArrayList(),
    var impps: ArrayList<Impp> = ArrayList(),
    var events: ArrayList<Event> = ArrayList(),
    var sipAddresses: ArrayList<Sip> = ArrayList(),
    var postalAddresses: ArrayList<PostalAddress> = ArrayList()
) {
    /**
     * Phone and Email have the same shape: type defaults to 0, value may be null, and both primary
     * flags default to false.
     */
    data class Phone(
        val type: Int = 0,
        val value: String? = null,
        val label: String? = null,
        val isPrimary: Boolean = false,
        val isSuperPrimary: Boolean = false
    )

    data class Email(
        val type: Int = 0,
        val value: String? = null,
        val label: String? = null,
        val isPrimary: Boolean = false,
        val isSuperPrimary: Boolean = false
    )

    /**
     * Unlike in Phone and Email, value here is non-null and defaults to an empty string. Relation,
     * Event and Sip use the same three fields.
     */
    data class Url(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    data class Relation(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    /**
     * protocol is an Int held next to the customProtocol text, and both are set separately from
     * type.
     */
    data class Impp(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null,
        val protocol: Int = 0,
        val customProtocol: String? = null
    )

    data class Event(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    data class Sip(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    /**
     * formattedAddress is stored beside the separate parts, and nothing here derives one from the
     * others.
     */
    data class PostalAddress(
        val type: Int = 0,
        val formattedAddress: String? = null,
        val label: String? = null,
        val street: String? = null,
        val pobox: String? = null,
        val neighborhood: String? = null,
        val city: String? = null,
        val region: String? = null,
        val postcode: String? = null,
        val country: String? = null
    )
}
