/*
 * Reads a JSON contacts export from sourceFile as a stream and emits the parsed cards to an RxJava
 * subscriber in lists of at most CHUNK_SIZE. The file must be one array whose elements are
 * two-item arrays: an id string followed by a book-card object. subscribe drives the loop and
 * passes one shared JsonReader down to parseBookCard, which calls parseContactItem and the list
 * helpers. Each helper consumes exactly one JSON value and leaves the reader just past it. The
 * local flush emits a copy of the buffered cards, logs chunk timing and resets the per-chunk
 * counters, and onComplete follows the final flush.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.util.JsonReader
import android.util.JsonToken
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.data.internaldto.BookContactCardDto
import com.evsatro.cloudikelog.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.math.ceil

/**
 * Each call to subscribe opens sourceFile again and parses it from the beginning.
 */
class ContactParserOnSub(private val sourceFile: File) :
    ObservableOnSubscribe<List<BookContactCardDto>> {

    companion object {
        private const val TAG = "ContactParserOnSub"
        /**
         * Number of contacts per emitted list. It is also the divisor for the chunk count in the
         * final average: 1234 contacts give ceil(2.468) = 3 chunks.
         */
        private const val CHUNK_SIZE = 500
    }

    /**
     * Assigned from the subscribe argument before any reading starts, so flush always has an
     * emitter to call.
     */
    private lateinit var emitter: ObservableEmitter<List<BookContactCardDto>>

    override fun subscribe(e: ObservableEmitter<List<BookContactCardDto>>) {
        // startTime marks where the current chunk began and totalTime sums the chunk durations.
        // contactsCount counts cards in the pending buffer, and totalContacts counts only cards
        // that were already emitted.
        var time = 0L
        var startTime = 0L
        var totalTime = 0L
        var chunkNumber = 0
        var contactsCount = 0
        var totalContacts = 0

        // One buffer is reused for every chunk. flush copies it and then clears it.
        val parsedDtoList = mutableListOf<BookContactCardDto>()

        // The empty guard makes the closing call after the loop a no-op when the count is an exact
        // multiple of CHUNK_SIZE. For example, 1000 contacts give two lists, not a third empty
        // one. An empty top-level array gives no onNext at all.
        fun flush() {
            if (parsedDtoList.size == 0) return
            time = System.currentTimeMillis() - startTime
            totalTime += time
            // Moves startTime to the current moment, so the next chunk's duration is measured from
            // this flush.
            startTime += time
            chunkNumber += 1
            Logger.main()
                .v(
                    TAG,
                    "Processed chunk number - $chunkNumber| Contact count - $contactsCount from - $CHUNK_SIZE| Time spent - ${time / 1000} sec"
                )
            // toList() hands the subscriber a separate copy, so the clear on the next line does
            // not empty the list the subscriber received.
            emitter.onNext(parsedDtoList.toList())
            parsedDtoList.clear()

            // Counts are added only here, so totalContacts reflects emitted cards.
            totalContacts += contactsCount
            contactsCount = 0
            time = System.currentTimeMillis()
        }

        emitter = e
        // use closes the JsonReader, and with it the wrapped file stream, even if parsing throws
        // midway.
        JsonReader(InputStreamReader(FileInputStream(sourceFile), "UTF-8")).use { reader ->
            startTime = System.currentTimeMillis()
            // The outer array holds one element per contact.
            reader.beginArray()
            while (reader.hasNext()) {
                // Each element is an inner array. Android's nextString also accepts a numeric id
                // and returns its text form.
                reader.beginArray()
                val id = reader.nextString()
                val bookCard: BookContactCardDto.BookCard = parseBookCard(reader)
                parsedDtoList.add(BookContactCardDto(id, bookCard))
                // endArray throws IllegalStateException if the inner array holds more than the id
                // and the card object.
                reader.endArray()
                // When this count reaches CHUNK_SIZE (500), flush emits the buffer and resets the
                // count to 0.
                contactsCount++
                if (contactsCount == CHUNK_SIZE) flush()
            }
            reader.endArray()
        }
        // Emits the remainder. For example, 1234 contacts arrive as lists of 500, 500 and 234.
        flush()
        // Reached only if the whole file parsed. Any exception thrown earlier leaves subscribe
        // before onComplete is called.
        emitter.onComplete()
        // Average milliseconds per chunk. With totalTime 6000 and 1234 contacts, 6000 / 3 = 2000,
        // which is logged as 2.0 sec. With zero contacts both operands are 0.0, so the result is
        // NaN. totalTime / 1000 below is integer division, so 6500 ms is logged as 6.
        val div = totalTime.toDouble() / ceil(totalContacts.toDouble() / CHUNK_SIZE)
        Logger.main()
            .v(
                TAG,
                "Fetch chunk completed. Time spent - ${totalTime / 1000} sec. Total contacts - $totalContacts. Average chunk time - ${div / 1000} sec"
            )
    }

    /**
     * Consumes one JSON array of address objects. Missing or null keys leave their field null,
     * except type, which stays "".
     */
    private fun parseAddresses(reader: JsonReader): List<ContactItem.Address> {
        val list: MutableList<ContactItem.Address> = ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            var type = ""
            var value: String? = null
            var street: String? = null
            var city: String? = null
            var subject: String? = null
            var country: String? = null
            var postal: String? = null
            var pobox: String? = null
            var neighborhood: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val token = reader.peek()
                // A JSON null must be consumed with skipValue, because nextString would throw
                // IllegalStateException on a NULL token. The sibling helpers follow the same
                // pattern.
                if (token != JsonToken.NULL) {
                    when (name) {
                        "type" -> type = reader.nextString()
                        "value" -> value = reader.nextString()
                        "street" -> street = reader.nextString()
                        "city" -> city = reader.nextString()
                        "subject" -> subject = reader.nextString()
                        "country" -> country = reader.nextString()
                        "postal" -> postal = reader.nextString()
                        "pobox" -> pobox = reader.nextString()
                        "neighborhood" -> neighborhood = reader.nextString()
                        else -> reader.skipValue()
                    }
                } else {
                    reader.skipValue()
                }
            }
            list.add(
                ContactItem.Address(
                    type,
                    value,
                    street,
                    city,
                    subject,
                    country,
                    postal,
                    pobox,
                    neighborhood
                )
            )
            reader.endObject()
        }
        reader.endArray()
        return list
    }

    /**
     * Consumes the book-card object that follows the id. Missing keys default to version 0,
     * created and updated "", and deleted null. Keys it does not recognise are skipped whole,
     * including nested objects.
     */
    private fun parseBookCard(reader: JsonReader): BookContactCardDto.BookCard {
        reader.beginObject()
        var version = 0
        var created = ""
        var updated = ""
        var deleted: String? = null
        var card: ContactItem? = null
        while (reader.hasNext()) {
            val name = reader.nextName()
            val token = reader.peek()
            if (token != JsonToken.NULL) {
                when (name) {
                    "version" -> version = reader.nextInt()
                    "created" -> created = reader.nextString()
                    "updated" -> updated = reader.nextString()
                    "deleted" -> deleted = reader.nextString()
                    "card" -> card = parseContactItem(reader)
                    else -> reader.skipValue()
                }
            } else reader.skipValue()
        }
        reader.endObject()
        // card!! throws NullPointerException when "card" is absent or null. That exception aborts
        // the whole subscribe, not just this contact.
        return BookContactCardDto.BookCard(version, created, updated, deleted, card!!)
    }

    /**
     * Parses a single contact card object.
     */
    private fun parseContactItem(reader: JsonReader): ContactItem {
        // Every field stays null unless its key carries a non-null value. A list field is
        // therefore null when the key is missing, but an empty list when the key holds [].
        var id: String? = null
        var full_name: String? = null
        var given_name: String? = null
        var additional_name: String? = null
        var family_name: String? = null
        var yomi_name: String? = null
        var yomi_given_name: String? = null
        var yomi_additional_name: String? = null
        var yomi_family_name: String? = null
        var yomi_organization: String? = null
        var prefix: String? = null
        var suffix: String? = null
        var maiden_name: String? = null
        var nickname: String? = null
        var gender: String? = null
        var initials: String? = null
        var short_name: String? = null
        var organization: String? = null
        var department: String? = null
        var job_title: String? = null
        var photo: String? = null
        var note: String? = null
        var phone_numbers: List<ContactItem.TypedValue>? = null
        var email_addresses: List<ContactItem.TypedValue>? = null
        var postal_addresses: List<ContactItem.Address>? = null
        var instant_messages: List<ContactItem.InstantMessage>? = null
        var list_events: List<ContactItem.Event>? = null
        var related_names: List<ContactItem.TypedValue>? = null
        var urls: List<ContactItem.TypedValue>? = null
        var sip_addresses: List<ContactItem.TypedValue>? = null
        var social_profiles: List<ContactItem.SocialProfile>? = null

        // Key matching is exact and case-sensitive. For example, the instant messages must be
        // under "IMPPs" and the links under "URLs".
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            val token = reader.peek()
            if (token != JsonToken.NULL) {
                when (name) {
                    "id" -> id = reader.nextString()
                    "full_name" -> full_name = reader.nextString()
                    "given_name" -> given_name = reader.nextString()
                    "additional_name" -> additional_name = reader.nextString()
                    "family_name" -> family_name = reader.nextString()

                    "yomi_name" -> yomi_name = reader.nextString()
                    "yomi_given_name" -> yomi_given_name = reader.nextString()
                    "yomi_additional_name" -> yomi_additional_name = reader.nextString()
                    "yomi_family_name" -> yomi_family_name = reader.nextString()
                    "yomi_organization" -> yomi_organization = reader.nextString()

                    "prefix" -> prefix = reader.nextString()
                    "suffix" -> suffix = reader.nextString()

                    "maiden_name" -> maiden_name = reader.nextString()
                    "nickname" -> nickname = reader.nextString()
                    "gender" -> gender = reader.nextString()
                    "initials" -> initials = reader.nextString()
                    "short_name" -> short_name = reader.nextString()

                    "organization" -> organization = reader.nextString()
                    "department" -> department = reader.nextString()
                    "job_title" -> job_title = reader.nextString()

                    "related_names" -> related_names = parseTypedValues(reader)

                    "photo" -> photo = reader.nextString()
                    "note" -> note = reader.nextString()

                    "phone_numbers" -> phone_numbers = parseTypedValues(reader)
                    "email_addresses" -> email_addresses = parseTypedValues(reader)
                    "postal_addresses" -> postal_addresses = parseAddresses(reader)

                    "IMPPs" -> instant_messages = parseInstantMessages(reader)
                    "social_profiles" -> social_profiles = parseSocialProfiles(reader)
                    "URLs" -> urls = parseTypedValues(reader)

                    "events" -> list_events = parseEvents(reader)
                    "sip_addresses" -> sip_addresses = parseTypedValues(reader)
                    else -> reader.skipValue()
                }
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()

        // The first constructor argument is null for every parsed item. The JSON "id" is passed
        // second.
        return ContactItem(
            null,
            id,
            full_name,
            given_name,
            additional_name,
            family_name,
            yomi_name,
            yomi_given_name,
            yomi_additional_name,
            yomi_family_name,
            yomi_organization,
            prefix,
            suffix,
            maiden_name,
            nickname,
            gender,
            initials,
            short_name,
            organization,
            department,
            job_title,
            photo,
            note,
            phone_numbers,
            email_addresses,
            postal_addresses,
            instant_messages,
            list_events,
            related_names,
            urls,
            sip_addresses,
            social_profiles
        )
    }

    /**
     * Both type and value default to "" when a key is missing or null.
     */
    private fun parseEvents(reader: JsonReader): List<ContactItem.Event> {
        val list: MutableList<ContactItem.Event> = ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            var type = ""
            var value = ""
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val token = reader.peek()
                if (token != JsonToken.NULL) {
                    when (name) {
                        "type" -> type = reader.nextString()
                        "value" -> value = reader.nextString()
                        else -> reader.skipValue()
                    }
                } else {
                    reader.skipValue()
                }
            }
            list.add(ContactItem.Event(type, value))
            reader.endObject()
        }
        reader.endArray()
        return list
    }

    /**
     * Here value defaults to "", while type and label stay null. They are passed in the order
     * type, value, label.
     */
    private fun parseInstantMessages(reader: JsonReader): List<ContactItem.InstantMessage> {
        val list: MutableList<ContactItem.InstantMessage> =
            ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            var type: String? = null
            var value = ""
            var label: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val token = reader.peek()
                if (token != JsonToken.NULL) {
                    when (name) {
                        "type" -> type = reader.nextString()
                        "label" -> label = reader.nextString()
                        "value" -> value = reader.nextString()
                        else -> reader.skipValue()
                    }
                } else {
                    reader.skipValue()
                }
            }
            list.add(ContactItem.InstantMessage(type, value, label))
            reader.endObject()
        }
        reader.endArray()
        return list
    }

    /**
     * The constructor receives username before userId, which is not the order in which the locals
     * are declared.
     */
    private fun parseSocialProfiles(reader: JsonReader): List<ContactItem.SocialProfile> {
        val list: MutableList<ContactItem.SocialProfile> =
            ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            var type = ""
            var label: String? = null
            var userId: String? = null
            var username: String? = null
            var url: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val token = reader.peek()
                if (token != JsonToken.NULL) {
                    when (name) {
                        "type" -> type = reader.nextString()
                        "label" -> label = reader.nextString()
                        "username" -> username = reader.nextString()
                        "userId" -> userId = reader.nextString()
                        "url" -> url = reader.nextString()
                        else -> reader.skipValue()
                    }
                } else {
                    reader.skipValue()
                }
            }
            list.add(ContactItem.SocialProfile(type, label, username, userId, url))
            reader.endObject()
        }
        reader.endArray()
        return list
    }

    /**
     * "primary" must be a JSON boolean. A quoted "true" makes nextBoolean throw, while null leaves
     * primary null.
     */
    private fun parseTypedValues(reader: JsonReader): List<ContactItem.TypedValue> {
        val list: MutableList<ContactItem.TypedValue> = ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            var type = ""
            var value: String? = null
            var primary: Boolean? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val token = reader.peek()
                if (token != JsonToken.NULL) {
                    when (name) {
                        "type" -> type = reader.nextString()
                        "value" -> value = reader.nextString()
                        "primary" -> primary = reader.nextBoolean()
                        else -> {
                            reader.skipValue()
                        }
                    }
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            list.add(ContactItem.TypedValue(type, value, primary))
        }
        reader.endArray()
        return list
    }
}
