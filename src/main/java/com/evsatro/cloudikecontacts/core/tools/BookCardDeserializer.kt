/*
 * Reads one card entry stored as a two-element JSON array: the first element is a hash string and
 * the second is the card body. Any malformed entry is logged and becomes null instead of failing
 * the whole file.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.data.internaldto.BookContactCardDto
import com.evsatro.cloudikelog.Logger
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BookCardDeserializer : JsonDeserializer<BookContactCardDto> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): BookContactCardDto? {
        return try {
            val jArray = json.asJsonArray
            val hash = jArray[0].asString

            // Delegating to the context lets Gson apply its normal or registered handling to
            // BookCard.
            val cardInfo = context.deserialize<BookContactCardDto.BookCard>(
                jArray[1],
                BookContactCardDto.BookCard::class.java
            )

            BookContactCardDto(hash, cardInfo)
        } catch (e: Exception) {
            Logger.main().e("BookCardsParser", "deserialize> error: $e")
            null
        }
    }
}
