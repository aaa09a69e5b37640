/*
 * Writes each ContactItem into the device contacts provider as a new raw contact with its data
 * rows, and publishes how far the run has got. createContacts walks the list and calls
 * createContact for each item. createContact turns every field group into insert builders through
 * the build helpers. It then hands them to create, which inserts the raw contact alone and
 * attaches the data rows to its id in batches. After the rows are stored, a base64 photo is
 * streamed into the raw contact's display photo, and progress is emitted as a fraction between
 * each contact.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.content.ContentProviderOperation
import android.content.ContentProviderOperation.newInsert
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikelog.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.OutputStream

/**
 * One instance owns a single progress stream, so every createContacts call made on it emits into
 * the same subject.
 */
class ContactsCreator(
    private val context: Context,
    private val interruptedController: InterruptedController
) {
    companion object {
        private const val TAG = "ContactsCreator"
    }

    /**
     * Maximum number of data-row operations sent in one applyBatch call by create; for example,
     * 950 rows go out as batches of 400, 400 and 150.
     */
    private val operationLimit = 400

    /**
     * A PublishSubject holds no past values, so a subscriber only sees fractions emitted after it
     * subscribes; progress exposes it as a read-only Observable.
     */
    private val progressSubject = PublishSubject.create<Float>()
    val progress: Observable<Float> = progressSubject

    // LOW LEVEL ======================= //

    private fun create(
        mainOp: ContentProviderOperation,
        entries: ArrayList<ContentProviderOperation.Builder>
    ): List<ContentProviderResult> {
        // The raw contact is inserted alone first because its returned URI supplies the id that
        // every data row needs; ret[0] is therefore always the raw contact result, which
        // writeContactPhoto relies on.
        val ret = ArrayList<ContentProviderResult>()
        ret.add(context.contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(mainOp))[0])
        if (entries.isEmpty()) return ret

        // The id is kept as the URI's last path segment string, so a result like raw_contacts/57
        // gives "57".
        val contactId = ret[0].uri?.lastPathSegment

        // data rows are attached to the new raw contact in batches of operationLimit
        entries.chunked(operationLimit).forEach { chunk ->
            val ops = ArrayList(chunk.map {
                // RAW_CONTACT_ID is the generic Data column, so setting it through the Phone
                // constant works for every row kind; the builders are only built here, after the
                // id is known.
                it.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactId).build()
            })
            // Each chunk is its own batch, so rows from earlier chunks and the raw contact itself
            // stay stored if a later chunk throws; the exception propagates to createContact.
            ret.addAll(context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops).toList())
        }

        return ret
    }

    /**
     * Fraction done, for example 3 of 12 contacts gives 0.25; it is only called from inside the
     * loop over a non-empty list, so total is at least 1.
     */
    private fun emitProgress(count: Int, total: Int) {
        val progress = count.toFloat() / total.toFloat()
        progressSubject.onNext(progress)
    }

    /**
     * Rows with the custom type keep their text in the LABEL column, so the builders add LABEL
     * only when this is true.
     */
    private fun isTypeCustom(type: Int) = type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM

    /**
     * Runs block only for a non-null, non-empty string, so builders add a column only when it has
     * content.
     */
    private fun notEmpty(value: String?, block: (String) -> Unit) {
        if (!value.isNullOrEmpty()) {
            block(value)
        }
    }

    /**
     * List counterpart: null and empty lists are both skipped, which lets callers pass nullable or
     * filtered lists straight in.
     */
    private fun <T> notEmpty(list: List<T>?, block: (List<T>) -> Unit) {
        if (!list.isNullOrEmpty()) {
            block(list)
        }
    }


    // BUILDERS ======================= //

    private fun buildName(contact: ContactItem): ContentProviderOperation.Builder =
        newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .apply {
                // Every name column is optional, but the structured name row itself is always
                // created by createContact, even when all of these are empty.
                notEmpty(contact.fullName) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, it)
                }
                notEmpty(contact.givenName) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, it)
                }
                notEmpty(contact.additionalName) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, it)
                }
                notEmpty(contact.familyName) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, it)
                }
                notEmpty(contact.yomiGivenName) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, it)
                }
                notEmpty(contact.yomiAdditionalName) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, it)
                }
                notEmpty(contact.yomiFamilyName) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, it)
                }
                notEmpty(contact.prefix) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, it)
                }
                notEmpty(contact.suffix) {
                    withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, it)
                }
            }

    internal fun buildEmail(email: ContactItem.TypedValue): ContentProviderOperation.Builder {
        // nativeType yields a pair whose second is the native integer type written to TYPE and
        // whose first is the text written to LABEL when that type is custom.
        val emailTypePair = TypeConverter.nativeType(email.type, TypeConverter.Scope.email)
        return newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.value)
            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailTypePair.second)
            .apply {
                // LABEL is set only for custom types; predefined types carry their meaning in TYPE
                // alone.
                if (isTypeCustom(emailTypePair.second))
                    withValue(ContactsContract.CommonDataKinds.Email.LABEL, emailTypePair.first)
            }
    }

    /**
     * Same pattern as buildEmail, plus IS_PRIMARY, which is 1 only when primary is exactly true
     * and 0 when it is false or null.
     */
    internal fun buildPhone(phone: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val phoneTypePair = TypeConverter.nativeType(phone.type, TypeConverter.Scope.phone)
        return newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.value)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneTypePair.second)
            .withValue(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, if (phone.primary == true) 1 else 0)
            .apply {
                if (isTypeCustom(phoneTypePair.second))
                    withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneTypePair.first)
            }
    }

    /**
     * Each postal part is written only if non-empty, and the item's subject field goes into the
     * REGION column; TYPE and an optional LABEL follow the parts.
     */
    internal fun buildAddress(address: ContactItem.Address): ContentProviderOperation.Builder {
        val addressTypePair = TypeConverter.nativeType(address.type, TypeConverter.Scope.address)

        return newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
            .apply {
                notEmpty(address.street) {
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, it)
                }
                notEmpty(address.city) {
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, it)
                }
                notEmpty(address.subject) {
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, it)
                }
                notEmpty(address.country) {
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, it)
                }
                notEmpty(address.postal) {
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, it)
                }
                notEmpty(address.pobox) {
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, it)
                }
                notEmpty(address.neighborhood) {
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, it)
                }
            }
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addressTypePair.second)
            .apply {
                if (isTypeCustom(addressTypePair.second))
                    withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addressTypePair.first)
            }
    }

    /**
     * Website row: the URL text goes in as given, and its type is mapped through the url scope,
     * with LABEL only for custom types.
     */
    internal fun buildUrl(url: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val urlTypePair = TypeConverter.nativeType(url.type, TypeConverter.Scope.url)

        return newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Website.URL, url.value)
            .withValue(ContactsContract.CommonDataKinds.Website.TYPE, urlTypePair.second)
            .apply {
                if (isTypeCustom(urlTypePair.second))
                    withValue(ContactsContract.CommonDataKinds.Website.LABEL, urlTypePair.first)
            }
    }

    /**
     * Callers only pass non-empty notes, since createContact wraps this in notEmpty.
     */
    internal fun buildNote(note: String): ContentProviderOperation.Builder =
        newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)

    /**
     * nameType is one of the Nickname TYPE constants chosen by buildNicknames, so all four
     * nickname-like fields share one row kind and differ only by type.
     */
    internal fun buildNickname(nickname: String, nameType: Int): ContentProviderOperation.Builder =
        newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickname)
            .withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, nameType)

    /**
     * Returns null when all four organization fields are null or empty, so no blank organization
     * row is inserted; otherwise one row holds only the non-empty columns.
     */
    private fun buildOrganization(contact: ContactItem): ContentProviderOperation.Builder? {
        val any = !contact.organization.isNullOrEmpty() ||
                !contact.department.isNullOrEmpty() ||
                !contact.jobTitle.isNullOrEmpty() ||
                !contact.yomiOrganization.isNullOrEmpty()
        return if (!any) null
        else {
            newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .apply {
                    notEmpty(contact.organization) {
                        withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, it)
                    }
                    notEmpty(contact.department) {
                        withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, it)
                    }
                    notEmpty(contact.jobTitle) {
                        withValue(ContactsContract.CommonDataKinds.Organization.TITLE, it)
                    }
                    notEmpty(contact.yomiOrganization) {
                        withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, it)
                    }
                }
        }
    }

    /**
     * Emits one Nickname row per non-empty field, in the order nickname, maiden name, short name,
     * initials; it returns null when none is set.
     */
    private fun buildNicknames(contact: ContactItem): List<ContentProviderOperation.Builder>? {
        val any = !contact.nickname.isNullOrEmpty() ||
                !contact.maidenName.isNullOrEmpty() ||
                !contact.initials.isNullOrEmpty() ||
                !contact.shortName.isNullOrEmpty()
        return if (!any) null
        else {
            val ret = arrayListOf<ContentProviderOperation.Builder>()
            notEmpty(contact.nickname) {
                ret.add(buildNickname(it, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT))
            }
            notEmpty(contact.maidenName) {
                ret.add(buildNickname(it, ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME))
            }
            notEmpty(contact.shortName) {
                ret.add(buildNickname(it, ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME))
            }
            notEmpty(contact.initials) {
                ret.add(buildNickname(it, ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS))
            }
            return ret
        }
    }

    /**
     * The label decides the protocol, so a message without a label yields null and is dropped by
     * buildImpps.
     */
    private fun buildImpp(impp: ContactItem.InstantMessage): ContentProviderOperation.Builder? {
        if (impp.label.isNullOrEmpty()) return null

        val builder = newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
        // A protocol that maps to PROTOCOL_CUSTOM keeps its text, written below as
        // CUSTOM_PROTOCOL.
        val protocolTypePair = TypeConverter.nativeType(impp.label, TypeConverter.Scope.ImProtocol)
        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, impp.value)
            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocolTypePair.second)
        // With no type given the row falls back to TYPE_OTHER; otherwise the type is mapped and,
        // if custom, its text goes into LABEL.
        if (impp.type.isNullOrEmpty()) {
            builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER)
        } else {
            val typePair = TypeConverter.nativeType(impp.type, TypeConverter.Scope.ImType)
            builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, typePair.second)
            if (isTypeCustom(typePair.second))
                builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, typePair.first)
        }
        if (protocolTypePair.second == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
            builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, protocolTypePair.first)
        return builder
    }

    /**
     * mapNotNull drops messages without a label, so this can return an empty list; createContact's
     * notEmpty skips that case as well as null.
     */
    private fun buildImpps(contact: ContactItem): List<ContentProviderOperation.Builder>? {
        val impps = contact.impps
        return if (impps.isNullOrEmpty()) null
        else impps.mapNotNull { impp ->
            buildImpp(impp)
        }
    }

    /**
     * The event value is stored as START_DATE exactly as received, with no date parsing here.
     */
    internal fun buildEvent(event: ContactItem.Event): ContentProviderOperation.Builder {
        val eventTypePair = TypeConverter.nativeType(event.type, TypeConverter.Scope.event)
        return newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, event.value)
            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, eventTypePair.second)
            .apply {
                if (isTypeCustom(eventTypePair.second))
                    withValue(ContactsContract.CommonDataKinds.Event.LABEL, eventTypePair.first)
            }
    }

    /**
     * Relation row: the related person's name goes into NAME, and a custom relation type also gets
     * LABEL.
     */
    internal fun buildRelation(relation: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val relationTypePair = TypeConverter.nativeType(relation.type, TypeConverter.Scope.relation)
        return newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Relation.NAME, relation.value)
            .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, relationTypePair.second)
            .apply {
                if (isTypeCustom(relationTypePair.second))
                    withValue(ContactsContract.CommonDataKinds.Relation.LABEL, relationTypePair.first)
            }
    }

    /**
     * SIP row follows the same type and label pattern as the other typed values.
     */
    internal fun buildSipAddress(sip: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val sipTypePair = TypeConverter.nativeType(sip.type, TypeConverter.Scope.sip)
        return newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sip.value)
            .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, sipTypePair.second)
            .apply {
                if (isTypeCustom(sipTypePair.second))
                    withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, sipTypePair.first)
            }
    }


    // HIGH LEVEL ======================= //

    private fun writeContactPhoto(contactUri: List<ContentProviderResult>, photoBase64: String?) {
        // No photo means no write, and the contact is still reported as created.
        if (photoBase64.isNullOrEmpty()) return

        // Index 0 is the raw contact insert from create; its id is parsed as a long, and a missing
        // URI skips the photo.
        val rawContactId = contactUri[0].uri?.let { ContentUris.parseId(it) } ?: return
        // Builds the raw contact's display photo URI, for example raw_contacts/57 followed by the
        // display photo directory.
        val rawContactPhotoUri = Uri.withAppendedPath(
            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
            ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
        )

        try {
            // An invalid base64 string throws here and is caught below, so a bad photo never fails
            // the contact.
            val photoBytes = Base64.decode(photoBase64, Base64.NO_WRAP)
            // The !! turns a null descriptor into an exception that the catch below logs.
            val fd: AssetFileDescriptor = context
                .contentResolver
                .openAssetFileDescriptor(rawContactPhotoUri, "rw")!!
            // use closes both the stream and the descriptor even if write throws.
            fd.use {
                val os: OutputStream = fd.createOutputStream()
                os.use { it.write(photoBytes) }
            }
        } catch (e: Exception) {
            // Photo errors are only logged; createContact still returns true because the contact
            // rows are already stored.
            Logger.main().e(TAG, "writeContactPhoto> error write contact photo", e)
        }
    }

    private fun createContact(contact: ContactItem): Boolean {
        val operations = arrayListOf<ContentProviderOperation.Builder>()

        // Null account type and name create a device-local raw contact, and default aggregation
        // lets the provider merge it with matching contacts.
        val operation =
            newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                .build()

        // The name row is always added first, so every created contact has at least one data row.
        operations.add(buildName(contact))
        // Phones and emails with a null or empty value are filtered out before building; the other
        // list fields below are passed through without such filtering.
        notEmpty(contact.phones?.filter { !it.value.isNullOrEmpty() }) { phones ->
            operations.addAll(phones.map {
                buildPhone(it)
            })
        }
        notEmpty(contact.emails?.filter { !it.value.isNullOrEmpty() }) { emails ->
            operations.addAll(emails.map {
                buildEmail(it)
            })
        }
        buildOrganization(contact)?.let {
            operations.add(it)
        }
        buildNicknames(contact)?.let {
            operations.addAll(it)
        }

        // An empty or null note adds no row.
        notEmpty(contact.note) {
            operations.add(buildNote(it))
        }

        // Covers both the null result and an empty list when every instant message lacked a label.
        notEmpty(buildImpps(contact)) { impps ->
            operations.addAll(impps)
        }
        notEmpty(contact.postalAddresses) { addresses ->
            operations.addAll(addresses.map {
                buildAddress(it)
            })
        }
        notEmpty(contact.events) { events ->
            operations.addAll(events.map {
                buildEvent(it)
            })
        }
        notEmpty(contact.sipAddresses) { sipAddresses ->
            operations.addAll(sipAddresses.map {
                buildSipAddress(it)
            })
        }
        notEmpty(contact.relations) { relations ->
            operations.addAll(relations.map {
                buildRelation(it)
            })
        }

        notEmpty(contact.urls) { urls ->
            operations.addAll(urls.map {
                buildUrl(it)
            })
        }

        // Any exception from create is logged and turns into false, and rows already written by
        // earlier batches stay in the provider.
        return try {
            val contactUris = create(operation, operations)

            // The photo is written only after the data rows, because it needs the raw contact id
            // found in the first result.
            writeContactPhoto(contactUris, contact.photo)
            true
        } catch (e: Exception) {
            Logger.main().e(TAG, "error saving contacts", e)
            false
        }
    }

    /**
     * Stops at the first contact that fails, so later ones are never attempted while earlier ones
     * stay saved; an empty list returns true without emitting progress.
     */
    fun createContacts(cards: List<ContactItem>): Boolean {
        val count = cards.count()
        var current = 0
        cards.forEach {
            if (!createContact(it)) return false
            current += 1
            // Interruption is checked only after a contact has been fully written, so the current
            // contact completes, but its progress is not emitted when the run stops.
            if (interruptedController.isInterrupted) return false
            // With 4 cards this emits 0.25, 0.5, 0.75 and 1.0 in turn.
            emitProgress(current, count)
        }
        return true
    }
}
