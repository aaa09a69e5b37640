/*
 * Holds four typed lists of search suggestions and copies them to and from Android Parcels by
 * hand. The writer and the reader use one fixed order: address, album, calendar, then label, each
 * written as a count followed by that many items. Changing that order on one side only would make
 * the reader misread every later list. The other methods check or merge the lists for display,
 * keeping albums apart from the three photo-related kinds.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class SuggestionContainer(
    val addressSuggestions: List<AddressSuggestionItem>,
    val albumSuggestions: List<AlbumSuggestionItem>,
    val calendarSuggestions: List<CalendarSuggestionItem>,
    val labelSuggestions: List<LabelSuggestionItem>
) : Parcelable {
    fun isAlbumSuggestionsAvailable() = albumSuggestions.isNotEmpty()
    /**
     * True when at least one of the address, calendar or label lists has items; albums are checked
     * only by isAlbumSuggestionsAvailable.
     */
    fun isPhotoSuggestionsAvailable() =
        addressSuggestions.isNotEmpty() ||
                calendarSuggestions.isNotEmpty() ||
                labelSuggestions.isNotEmpty()

    fun getAlbumOnlySuggestions(): List<SuggestionItem> = albumSuggestions
    fun getPhotoOnlySuggestions(): List<SuggestionItem> =
        listOf(addressSuggestions, calendarSuggestions, labelSuggestions).flatten()

    /**
     * Joins all four lists with albums last, which is not the parcel order; for example, 2
     * addresses, 1 calendar, 0 labels and 3 albums give 6 items, with the albums at indices 3 to
     * 5.
     */
    fun toList(): List<SuggestionItem> =
        listOf(
            addressSuggestions,
            calendarSuggestions,
            labelSuggestions,
            albumSuggestions,
        ).flatten()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes each list as its size and then its items, so createFromParcel knows how many items to
     * read before the next count.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(addressSuggestions.size)
        addressSuggestions.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(albumSuggestions.size)
        albumSuggestions.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(calendarSuggestions.size)
        calendarSuggestions.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(labelSuggestions.size)
        labelSuggestions.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<SuggestionContainer> {
        override fun createFromParcel(parcel: Parcel): SuggestionContainer {
            val vAddressSuggestions = mutableListOf<AddressSuggestionItem>()
            // The count read here sets how many items follow; an empty list was written as 0, so
            // repeat does nothing and the list stays empty.
            parcel.readInt().apply {
                repeat(this) {
                    vAddressSuggestions.add(parcelableCreator<AddressSuggestionItem>().createFromParcel(parcel))
                }
            }
            val vAlbumSuggestions = mutableListOf<AlbumSuggestionItem>()
            parcel.readInt().apply {
                repeat(this) {
                    vAlbumSuggestions.add(parcelableCreator<AlbumSuggestionItem>().createFromParcel(parcel))
                }
            }
            val vCalendarSuggestions = mutableListOf<CalendarSuggestionItem>()
            parcel.readInt().apply {
                repeat(this) {
                    vCalendarSuggestions.add(parcelableCreator<CalendarSuggestionItem>().createFromParcel(parcel))
                }
            }
            val vLabelSuggestions = mutableListOf<LabelSuggestionItem>()
            parcel.readInt().apply {
                repeat(this) {
                    // Label items are read through LabelSuggestionItem.CREATOR directly, while the
                    // other three lists use parcelableCreator.
                    vLabelSuggestions.add(LabelSuggestionItem.CREATOR.createFromParcel(parcel))
                }
            }
            return SuggestionContainer(
                vAddressSuggestions,
                vAlbumSuggestions,
                vCalendarSuggestions,
                vLabelSuggestions,
            )
        }

        override fun newArray(size: Int): Array<SuggestionContainer?> {
            return arrayOfNulls(size)
        }
    }
}
