/*
 * Reads the whole file as UTF-8, registers BookCardDeserializer for the element type, and parses
 * the top-level JSON array.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.data.internaldto.BookContactCardDto
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File

class BookCardsParser(private val sourceFile: File) {

    fun parseCards(): List<BookContactCardDto> {
        val cardsJson = sourceFile.readText(Charsets.UTF_8)

        val itemsType = object : TypeToken<List<BookContactCardDto?>>() {}.type
        val gsonBuilder = GsonBuilder()
        val itemType = object : TypeToken<BookContactCardDto>() {}.type

        gsonBuilder.registerTypeAdapter(itemType, BookCardDeserializer())

        val gson = gsonBuilder.create()
        val cards = gson.fromJson<List<BookContactCardDto?>>(cardsJson, itemsType)

        // Entries rejected by the deserializer arrive as null; for example, three entries with one
        // malformed yield two cards.
        return cards.filterNotNull()
    }

}
