/*
 * Reads the device's raw contacts from the Android contacts provider in chunks of up to 500 rows
 * and emits each chunk as a list of built ContactItem objects. A separate stream reports the
 * fraction done. subscribe drives the loop: for each chunk it reloads the account block list,
 * pages raw contacts by row position through fetchLiteContacts, drops contacts whose account type
 * is disabled, fills the rest through populateContacts and hands them to ContactCardBuilder. The
 * counters processedContacts, totalContacts and currentChunkSize are instance state carried from
 * one chunk to the next. The interrupt flag is polled between detail queries so a stop request
 * ends the stream early.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.content.ContentUris
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.provider.ContactsContract
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikelog.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.subjects.PublishSubject
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.ceil

/**
 * As an ObservableOnSubscribe, its subscribe method does all loading on whichever thread
 * subscribes. It blocks that thread on the block list reload and on every provider query until the
 * last chunk is emitted.
 */
class ContactsLoaderOnSubs(
    private val interruptedController: InterruptedController
) : ObservableOnSubscribe<List<ContactItem>> {
    /**
     * A PublishSubject delivers only values emitted after a listener attaches, so a caller that
     * wants every progress value must subscribe to progress before the load starts. This file only
     * ever calls onNext on it.
     */
    private val progressSubject: PublishSubject<Float> = PublishSubject.create()

    /**
     * Typed as a plain Observable so callers can listen but cannot push values into the subject.
     * Each value is processedContacts divided by totalContacts after a chunk; for example, 500 of
     * 1200 gives about 0.417.
     */
    val progress: Observable<Float> = progressSubject

    /**
     * Raw contact rows consumed so far across chunks, including rows later dropped because their
     * account is disabled. It doubles as the zero-based cursor position where the next chunk
     * starts. subscribe resets it to 0.
     */
    private var processedContacts = 0
    /**
     * Rows read by the latest fetchLiteContacts call, capped at CHUNK_SIZE by the break inside its
     * loop. subscribe reads it only for logging.
     */
    private var currentChunkSize = 0
    /**
     * Count of non-deleted raw contacts from the latest RawContacts query. It is refreshed on
     * every chunk, and the subscribe loop ends once processedContacts reaches it.
     */
    private var totalContacts = 0
    /**
     * Assigned at the start of subscribe, before any onNext or onComplete. It must not be touched
     * before a subscription begins.
     */
    private lateinit var emitter: ObservableEmitter<List<ContactItem>>

    /**
     * Publishes processedContacts/totalContacts as a Float. When totalContacts is 0 the ratio is
     * undefined, so 1f is sent instead, which reports an empty address book as fully loaded.
     */
    private fun emitLoadProgress() {
        progressSubject.onNext(
            if (totalContacts > 0) processedContacts.toFloat() / totalContacts.toFloat() else 1f
        )
    }

    /**
     * Returns the next chunk of raw contacts keyed by raw contact _ID, each carrying only id,
     * account type and account name. It reruns the RawContacts query on every call, jumps to
     * position processedContacts and reads forward until CHUNK_SIZE rows are taken or the cursor
     * ends, advancing both counters per row. For example, with 1200 rows and 1000 already
     * processed, it reads positions 1000 to 1199, returns 200 entries and leaves processedContacts
     * at 1200.
     */
    private fun fetchLiteContacts(): MutableMap<String, NativeContact> {
        // Column order fixes the getString indices below: 0 is the raw id, 2 the account type and
        // 3 the account name.
        val projection = arrayOf(
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.ACCOUNT_NAME
        )
        // Keys are raw contact ids read with getString. The populate methods read
        // Data.RAW_CONTACT_ID the same way, so their map lookups match these keys.
        val contacts: MutableMap<String, NativeContact> = HashMap()
        // Only rows whose DELETED flag is 0 are read. No sort order is passed, so rows come back
        // in the provider's default order.
        ContactManager.context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            projection,
            ContactsContract.RawContacts.DELETED + " = 0",
            null,
            null
        )?.use { cursor ->
            // The count restarts on every fetch and the total is read again from this query.
            // With no rows past those already read, an empty map is returned.
            currentChunkSize = 0
            totalContacts = cursor.count
            // Skipped when every row has already been consumed, which also covers an empty table.
            // This check keeps the moveToPosition below in range.
            if (cursor.count > processedContacts) {

                // Positions are zero-based, so processedContacts is exactly the index of the first
                // row not yet read.
                cursor.moveToPosition(processedContacts)

                // A do-while is used because moveToPosition already placed the cursor on a row; a
                // plain while(moveToNext()) loop would skip that row.
                do {
                    val rawId = cursor.getString(0)
                    // Only these identifying fields are set here; populateContacts fills names,
                    // phones and the other details later.
                    contacts[rawId] = NativeContact().apply {
                        id = rawId
                        accountType = cursor.getString(2)
                        accountName = cursor.getString(3)
                    }

                    // Counted before the chunk-size test, so processedContacts always equals the
                    // position just after the last row read.
                    ++processedContacts
                    currentChunkSize++

                    if (currentChunkSize >= CHUNK_SIZE) {
                        // Leaves the loop at 500 rows without calling moveToNext, so the row just
                        // read is neither skipped nor counted twice. The next call reopens the
                        // query and resumes at processedContacts.
                        break
                    }
                } while (cursor.moveToNext())
            }
        }

        // Empty when no unread rows remain. It is also empty when the query returns null, because
        // the use block is then skipped; in that case totalContacts and currentChunkSize keep
        // their previous values.
        return contacts
    }

    /**
     * Fills thirteen detail kinds into the chunk's contacts in a fixed order, one Data query per
     * kind. The interrupt flag is polled after each query, so a stop request abandons the
     * remaining kinds and leaves contacts partly filled. An empty map returns at once, which
     * avoids thirteen full-table queries for a chunk with nothing in it.
     */
    private fun populateContacts(contacts: Map<String, NativeContact>) {
        if (contacts.isEmpty()) return

        populateName(contacts)
        if (interruptedController.isInterrupted) return

        populatePhones(contacts)
        if (interruptedController.isInterrupted) return

        populateEmails(contacts)
        if (interruptedController.isInterrupted) return

        populateOrganization(contacts)
        if (interruptedController.isInterrupted) return

        populateNickname(contacts)
        if (interruptedController.isInterrupted) return

        populateNote(contacts)
        if (interruptedController.isInterrupted) return

        populatePhoto(contacts)
        if (interruptedController.isInterrupted) return

        populateImpps(contacts)
        if (interruptedController.isInterrupted) return

        populatePostalAddresses(contacts)
        if (interruptedController.isInterrupted) return

        populateEvents(contacts)
        if (interruptedController.isInterrupted) return

        populateSipAddresses(contacts)
        if (interruptedController.isInterrupted) return

        populateRelations(contacts)
        if (interruptedController.isInterrupted) return

        populateUrls(contacts)
        if (interruptedController.isInterrupted) return
    }

    /**
     * Reads every email row in the Data table, not just this chunk's rows, and attaches each row
     * to its raw contact through the map. Rows of contacts outside the chunk or filtered out by
     * account are skipped by the map lookup. Sorting by Data._ID ascending makes each contact's
     * emails list follow ascending row id order.
     */
    private fun populateEmails(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.LABEL,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    // Arguments follow projection indices 1 to 5. The two primary flags become
                    // Booleans by comparing with 0, so any non-zero value counts as primary.
                    val email = NativeContact.Email(
                        cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4) != 0, cursor.getInt(5) != 0
                    )
                    contact.emails.add(email)
                }
            }
        }
    }

    /**
     * Appends one Event per event row to the matching contact, in ascending Data._ID order.
     * START_DATE is kept as the string the provider returns, with no parsing.
     */
    private fun populateEvents(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.LABEL,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    val event = NativeContact.Event(
                        cursor.getInt(1), cursor.getString(2), cursor.getString(3)
                    )
                    contact.events.add(event)
                }
            }
        }
    }

    /**
     * Appends instant-messaging rows to their contacts in ascending Data._ID order. Rows of
     * contacts outside the chunk are skipped by the map lookup.
     */
    private fun populateImpps(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Im.DATA,
            ContactsContract.CommonDataKinds.Im.TYPE,
            ContactsContract.CommonDataKinds.Im.LABEL,
            ContactsContract.CommonDataKinds.Im.PROTOCOL,
            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    // Impp arguments are not in projection order: index 2 (TYPE) comes first, then
                    // index 1 (DATA), then label at 3, protocol at 4 and custom protocol at 5.
                    // Keep these indices in step if the projection changes.
                    val impp = NativeContact.Impp(
                        cursor.getInt(2), cursor.getString(1),
                        cursor.getString(3), cursor.getInt(4),
                        cursor.getString(5)
                    )
                    contact.impps.add(impp)
                }
            }
        }
    }

    /**
     * Copies structured-name fields onto contacts. These are single-valued fields assigned per row
     * with no sort order, so if a raw contact has several name rows, the last one the cursor
     * returns wins, nulls included.
     */
    private fun populateName(contacts: Map<String, NativeContact>) {
        val uri: Uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
            "phonetic_name",
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME
        )
        val selection: String =
            ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        )
        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    contact.displayName = cursor.getString(1)
                    contact.givenName = cursor.getString(2)
                    contact.familyName = cursor.getString(3)
                    contact.prefix = cursor.getString(4)
                    contact.middleName = cursor.getString(5)
                    contact.suffix = cursor.getString(6)

                    // Index 7 reads the column requested by the literal "phonetic_name" string in
                    // the projection. Indices 8 to 10 are the separate phonetic given, middle and
                    // family parts.
                    contact.phoneticName = cursor.getString(7)
                    contact.phoneticGivenName = cursor.getString(8)
                    contact.phoneticMiddleName = cursor.getString(9)
                    contact.phoneticFamilyName = cursor.getString(10)
                }
            }
        }
    }

    /**
     * Routes each nickname row to one of four fields by its TYPE: maiden name, initials, default
     * nickname or short name. Rows of any other type match no branch and are dropped. A later row
     * of the same type overwrites an earlier one.
     */
    private fun populateNickname(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Nickname.NAME,
            ContactsContract.CommonDataKinds.Nickname.TYPE
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    when (cursor.getInt(2)) {
                        ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME -> contact.maidenName =
                            cursor.getString(1)
                        ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS -> contact.initials =
                            cursor.getString(1)
                        ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT -> contact.nickname =
                            cursor.getString(1)
                        ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME -> contact.shortName =
                            cursor.getString(1)
                    }
                }
            }
        }
    }

    /**
     * note is a single field and the rows are unsorted, so when a raw contact has several note
     * rows, the last one returned replaces the others.
     */
    private fun populateNote(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Note.NOTE
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    contact.note = cursor.getString(1)
                }
            }
        }
    }

    /**
     * Copies company, department, title and phonetic organization name. A later organization row
     * for the same raw contact replaces all four fields, including with nulls.
     */
    private fun populateOrganization(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    contact.company = cursor.getString(1)
                    contact.department = cursor.getString(2)
                    contact.jobTitle = cursor.getString(3)
                    contact.phoneticOrganizationName = cursor.getString(4)
                }
            }
        }
    }

    /**
     * Appends one Phone per phone row to its contact in ascending Data._ID order. Rows for raw
     * contacts outside this chunk are ignored.
     */
    private fun populatePhones(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    // Arguments follow projection indices 1 to 5. The primary flags are derived by
                    // comparing with 0.
                    val phone = NativeContact.Phone(
                        cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4) != 0, cursor.getInt(5) != 0
                    )
                    contact.phones.add(phone)
                }
            }
        }
    }

    /**
     * Prefers the full-size display photo file when the row has a PHOTO_FILE_ID, reading it
     * through the raw contact's display-photo URI. Otherwise it stores the PHOTO blob held in the
     * row itself, which may be null. A read failure is logged and the contact is still built.
     */
    private fun populatePhoto(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID,
            ContactsContract.CommonDataKinds.Photo.PHOTO
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    // The raw contact id is used both for the map lookup and, parsed as a Long, to
                    // build that raw contact's photo URI.
                    val id = cursor.getString(0)
                    val contact = contacts[id] ?: continue

                    // Column 1 is PHOTO_FILE_ID; a non-null value means a separate photo file
                    // exists for this row.
                    if (!cursor.isNull(1)) {
                        val rawContactUri = ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI,
                            id.toLong()
                        )
                        // Builds RawContacts.CONTENT_URI/<id>/display_photo; for example, raw
                        // contact 42 becomes RawContacts.CONTENT_URI/42/display_photo.
                        val photoUri: Uri = Uri.withAppendedPath(
                            rawContactUri,
                            ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                        )

                        // A photo file id is present, so read the high-res photo from its file
                        var fdis: FileInputStream? = null
                        var afd: AssetFileDescriptor? = null
                        try {
                            // Opened read-only. If openAssetFileDescriptor returns null, both safe
                            // calls yield null and photo is set to null.
                            afd = ContactManager.context.contentResolver.openAssetFileDescriptor(photoUri, "r")
                            fdis = afd?.createInputStream()
                            // readBytes loads the whole file into memory, so photo holds the
                            // complete image bytes.
                            contact.photo = fdis?.readBytes()
                        } catch (re: Exception) {
                            Logger.main().e("ContactsLoader", "Read high-res photo error", re)
                        } finally {
                            // Runs whether or not the read succeeded. The input stream is closed
                            // before the descriptor it came from.
                            try {
                                fdis?.close()
                                afd?.close()
                            } catch (e: IOException) {
                                Logger.main().e("ContactsLoader", "populatePhoto> closeStreams error", e)
                            }
                        }
                    } else {
                        // Without a file id, the photo blob stored in the row itself is used.
                        contact.photo = cursor.getBlob(2)
                    }
                }
            }
        }
    }

    /**
     * Builds one PostalAddress per row and appends it to the contact in ascending Data._ID order.
     */
    private fun populatePostalAddresses(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
            ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
            ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    // Arguments follow projection indices 1 to 10 in order: type, formatted
                    // address, label, street, PO box, neighborhood, city, region, postcode and
                    // country. Reordering the projection would silently shift these fields.
                    val address = NativeContact.PostalAddress(
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10)
                    )
                    contact.postalAddresses.add(address)
                }
            }
        }
    }

    /**
     * Appends one Relation per row (type, related name, label) to its contact, in ascending
     * Data._ID order.
     */
    private fun populateRelations(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Relation.TYPE,
            ContactsContract.CommonDataKinds.Relation.NAME,
            ContactsContract.CommonDataKinds.Relation.LABEL,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    val relation = NativeContact.Relation(
                        cursor.getInt(1), cursor.getString(2), cursor.getString(3)
                    )
                    contact.relations.add(relation)
                }
            }
        }
    }

    /**
     * Appends one Sip per SIP address row (type, address, label) to its contact, in ascending
     * Data._ID order.
     */
    private fun populateSipAddresses(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.SipAddress.TYPE,
            ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
            ContactsContract.CommonDataKinds.SipAddress.LABEL,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    val sip = NativeContact.Sip(
                        cursor.getInt(1), cursor.getString(2), cursor.getString(3)
                    )
                    contact.sipAddresses.add(sip)
                }
            }
        }
    }

    /**
     * Appends website rows to their contacts in ascending Data._ID order.
     */
    private fun populateUrls(contacts: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Website.URL,
            ContactsContract.CommonDataKinds.Website.TYPE,
            ContactsContract.CommonDataKinds.Website.LABEL,
            ContactsContract.Data._ID
        )
        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val rawContactId = cursor.getString(0)
                    val contact = contacts[rawContactId] ?: continue

                    // Url takes index 2 (TYPE) first, then index 1 (URL), then LABEL. This order
                    // differs from the projection.
                    val url = NativeContact.Url(
                        cursor.getInt(2), cursor.getString(1), cursor.getString(3)
                    )
                    contact.urls.add(url)
                }
            }
        }
    }

    /**
     * Runs the whole load on the subscribing thread, emitting one List<ContactItem> per chunk
     * until processedContacts reaches totalContacts, then calls onComplete. For example, 1200 raw
     * contacts give chunks of 500, 500 and 200. That produces three onNext calls, preceded by
     * progress values of about 0.417, 0.833 and 1.0.
     */
    override fun subscribe(e: ObservableEmitter<List<ContactItem>>) {
        this.emitter = e
        // Only processedContacts is reset here. totalContacts and currentChunkSize are overwritten
        // by the first fetchLiteContacts call once its query returns a cursor.
        processedContacts = 0

        // One builder is reused for every contact in every chunk.
        val builder = ContactCardBuilder()
        // One list instance is cleared at the start of each chunk and passed to onNext after
        // refilling, so every emission is the same object.
        val contactsPortion: MutableList<ContactItem> = ArrayList()
        // Running sum of chunk times in milliseconds. The final log divides it by the chunk count
        // to get an average.
        var averageTimeSpent = 0f

        //Fetch contacts chunks
        do {
            // The loop body runs at least once, so an empty address book still produces one empty
            // onNext. Each chunk is timed from before the block list reload, so reload time is
            // included in loadTime.
            val chunkStartTime = System.currentTimeMillis()
            contactsPortion.clear()

            //Get accounts from blacklist
            ContactManager.blackList.reload().blockingAwait()
            // The block list is reloaded and read before every chunk, blocking until the reload
            // completes and the first account list arrives. An account enabled or disabled
            // mid-load therefore affects the following chunks.
            val accounts = ContactManager.blackList.getAccountListObservable().blockingFirst()

            //Get contacts chunk and filter enabled contacts
            val contacts = fetchLiteContacts()
            // A contact is kept when the first account with the same type is enabled, or when no
            // account has that type. Only the account type is compared, not the account name. For
            // example, one disabled account of type X drops every type-X raw contact in the chunk,
            // though those rows still count toward processedContacts.
            val activeContacts = contacts.filter { (_, contact) ->
                accounts.firstOrNull { account -> account.type == contact.accountType }
                    ?.isEnabled ?: true
            }
            // May return early on interruption; the check below then stops the stream before those
            // partly filled contacts are built.
            populateContacts(activeContacts)

            if (interruptedController.isInterrupted) {
                // Interruption ends the stream with onComplete rather than onError, and the
                // current chunk is never emitted. A subscriber therefore sees a normal completion
                // after fewer items.
                emitter.onComplete()
                return
            }

            // Items are built in the filtered map's iteration order. That order comes from a
            // HashMap, so it need not match the raw contact cursor order.
            for ((_, contact) in activeContacts) {
                builder.build(contact).let { contactItem ->
                    contactsPortion.add(contactItem)
                }
            }

            // Progress is sent just before the chunk it describes. A chunk whose contacts were all
            // filtered out still advances progress and emits an empty list.
            emitLoadProgress()
            emitter.onNext(contactsPortion)

            val loadTime = System.currentTimeMillis() - chunkStartTime
            averageTimeSpent += loadTime
            // Chunk numbers are rounded up. With 1200 contacts, after the second chunk the log
            // shows ceil(1000/500)=2 from ceil(1200/500)=3. loadTime/1000 is whole-number
            // division, so 1999 ms prints as 1 sec.
            Logger.main().v(
                TAG,
                "Fetch chunk progress - ${ceil(processedContacts / CHUNK_SIZE.toDouble()).toInt()} from ${
                    ceil(
                        totalContacts / CHUNK_SIZE.toDouble()
                    ).toInt()
                }| Chunk size - ${currentChunkSize}| Time spent - ${(loadTime / 1000).toInt()} sec"
            )
        } while (processedContacts < totalContacts)

        // Prints the summed time and that sum divided by the chunk count, ceil(totalContacts/500).
        // With 1200 contacts and 6000 ms in all, that gives 6.0 sec total and 2.0 sec average per
        // chunk.
        Logger.main().v(
            TAG,
            "Fetch chunk completed. Time spent - ${averageTimeSpent / 1000} sec. Total contacts - $totalContacts. Average chunk time - ${averageTimeSpent / ceil(totalContacts / CHUNK_SIZE.toDouble()) / 1000} sec"
        )
        // Reached only when the loop ran to the end without interruption, that is, once
        // processedContacts reached the latest totalContacts.
        emitter.onComplete()
    }

    companion object {
        private const val TAG = "ContactsLoaderOnSubs"
        /**
         * Maximum raw contacts per chunk. It caps each emitted list and sets how often the block
         * list is reloaded and all thirteen Data queries are rerun.
         */
        private const val CHUNK_SIZE = 500
    }
}
