/*
 * Converts a NativeContact into a ContactItem DTO. Text fields are trimmed, and fields left blank
 * become null. Photo bytes are Base64-encoded. Each kind of list entry has its type and label
 * turned into a card type through TypeConverter.cardType, using a scope for that kind. A list with
 * nothing to send becomes null rather than an empty list. Phones and emails are filtered and
 * collected into local variables first, and the other lists are mapped straight inside the
 * constructor call.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.util.Base64

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem

/**
 * Holds no state, so build depends only on the contact passed in.
 */
class ContactCardBuilder {
    fun build(contact: NativeContact): ContactItem {
        var phones: List<ContactItem.TypedValue>? = null
        // Only null or empty values are dropped, not whitespace-only ones, and values are passed
        // on untrimmed. For example, values "" and "555" give a one-entry list. If every value is
        // dropped, notEmpty skips the block and phones stays null.
        contact.phones
            .filter { it.value.isNullOrEmpty().not() }
            .notEmpty {
                // primary is true only for the primary phone and null otherwise, so non-primary
                // entries carry no primary flag at all rather than false.
                phones = it.map { phone ->
                    ContactItem.TypedValue(
                        type = TypeConverter.cardType(
                            phone.type,
                            phone.label,
                            TypeConverter.Scope.phone
                        ),
                        value = phone.value,
                        primary = if (phone.isPrimary) true else null
                    )
                }
            }
        // Same rule as phones: null unless a non-empty email exists. Emails never carry primary.
        var emails: List<ContactItem.TypedValue>? = null
        contact.emails
            .filter { it.value.isNullOrEmpty().not() }
            .notEmpty {
                // Mapped like phones but with the email scope. No primary argument is passed here.
                emails = it.map { email ->
                    ContactItem.TypedValue(
                        type = TypeConverter.cardType(
                            email.type,
                            email.label,
                            TypeConverter.Scope.email
                        ),
                        value = email.value,
                    )
                }
            }
        // Every plain string field goes through trimmedOrNull, so "  Ann " becomes "Ann" and "   "
        // becomes null. Native names are renamed on the way: middle maps to additional, phonetic
        // to yomi, and company to organization. NO_WRAP keeps line breaks out of the encoded
        // photo.
        return ContactItem(
            id = contact.id,
            prefix = contact.prefix?.trimmedOrNull(),
            givenName = contact.givenName?.trimmedOrNull(),
            additionalName = contact.middleName?.trimmedOrNull(),
            familyName = contact.familyName?.trimmedOrNull(),
            suffix = contact.suffix?.trimmedOrNull(),
            fullName = contact.displayName?.trimmedOrNull(),
            yomiName = contact.phoneticName?.trimmedOrNull(),
            yomiGivenName = contact.phoneticGivenName?.trimmedOrNull(),
            yomiAdditionalName = contact.phoneticMiddleName?.trimmedOrNull(),
            yomiFamilyName = contact.phoneticFamilyName?.trimmedOrNull(),
            yomiOrganization = contact.phoneticOrganizationName?.trimmedOrNull(),
            initials = contact.initials?.trimmedOrNull(),
            shortName = contact.shortName?.trimmedOrNull(),
            nickname = contact.nickname?.trimmedOrNull(),
            maidenName = contact.maidenName?.trimmedOrNull(),
            organization = contact.company?.trimmedOrNull(),
            department = contact.department?.trimmedOrNull(),
            jobTitle = contact.jobTitle?.trimmedOrNull(),
            photo = contact.photo?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            note = contact.note?.trimmedOrNull(),
            phones = phones,
            emails = emails,
            postalAddresses = if (contact.postalAddresses.isNotEmpty()) {
                // Addresses are not filtered, so an entry with a null formattedAddress is still
                // sent. Region is stored in subject and postcode in postal, and both are trimmed
                // like the name fields.
                contact.postalAddresses.map { address ->
                    ContactItem.Address(
                        type = TypeConverter.cardType(
                            address.type,
                            address.label,
                            TypeConverter.Scope.address
                        ),
                        value = address.formattedAddress,
                        street = address.street?.trimmedOrNull(),
                        city = address.city?.trimmedOrNull(),
                        subject = address.region?.trimmedOrNull(),
                        country = address.country?.trimmedOrNull(),
                        postal = address.postcode?.trimmedOrNull(),
                        pobox = address.pobox?.trimmedOrNull(),
                        neighborhood = address.neighborhood?.trimmedOrNull(),
                    )
                }
            } else null,
            impps = if (contact.impps.isNotEmpty()) {
                // The protocol and customProtocol pair is resolved with its own ImProtocol scope
                // into the service name. The entry's type and label are resolved separately with
                // the ImType scope.
                contact.impps.map { impp ->
                    val service = TypeConverter.cardType(
                        impp.protocol,
                        impp.customProtocol,
                        TypeConverter.Scope.ImProtocol,
                    )
                    // The resolved service name goes into label, not the raw label, which has
                    // already been folded into type.
                    ContactItem.InstantMessage(
                        type = TypeConverter.cardType(
                            impp.type,
                            impp.label,
                            TypeConverter.Scope.ImType
                        ),
                        value = impp.value,
                        label = service,
                    )
                }
            } else null,
            events = if (contact.events.isNotEmpty()) {
                // Events, like the lists below, are not filtered by value, so an empty value is
                // kept as it is.
                contact.events.map { event ->
                    ContactItem.Event(
                        type = TypeConverter.cardType(
                            event.type,
                            event.label,
                            TypeConverter.Scope.event
                        ),
                        value = event.value,
                    )
                }
            } else null,
            relations = if (contact.relations.isNotEmpty()) {
                // Relations reuse TypedValue with the relation scope and carry no primary flag.
                contact.relations.map { relation ->
                    ContactItem.TypedValue(
                        type = TypeConverter.cardType(
                            relation.type,
                            relation.label,
                            TypeConverter.Scope.relation
                        ),
                        value = relation.value,
                    )
                }
            } else null,
            urls = if (contact.urls.isNotEmpty()) {
                // URL values are passed through untouched, with no trimming or checks.
                contact.urls.map { url ->
                    ContactItem.TypedValue(
                        type = TypeConverter.cardType(
                            url.type,
                            url.label,
                            TypeConverter.Scope.url
                        ),
                        value = url.value,
                    )
                }
            } else null,
            sipAddresses = if (contact.sipAddresses.isNotEmpty()) {
                // Same mapping as urls with the sip scope. An empty sipAddresses list gives null.
                contact.sipAddresses.map { sip ->
                    ContactItem.TypedValue(
                        type = TypeConverter.cardType(
                            sip.type,
                            sip.label,
                            TypeConverter.Scope.sip
                        ),
                        value = sip.value,
                    )
                }
            } else null,
        )
    }
}

/**
 * Runs block only for a non-null, non-empty receiver, so callers can assign inside the block and
 * keep their null default otherwise.
 */
private fun <T> List<T>?.notEmpty(block: (it: List<T>) -> Unit) {
    if (isNullOrEmpty() == false) {
        block(this)
    }
}

/**
 * Trims first, then returns null when nothing is left. For example, " a " gives "a" and "  " gives
 * null.
 */
private fun String.trimmedOrNull(): String? = trim().ifEmpty { null }
